/*
 * Factory for the insert builders that write XLA rows, voucher interface rows, general ledger
 * vouchers and tracking rows. XLA columns come from the header and line field enums. The voucher
 * tables share the fixed column arrays here, and the interface header appends three extra columns.
 * Every call returns a new builder with its own buffered rows, and each builder fills its first
 * column with a generated id.
 */
package kd.fi.v2.fah.sqlbuilder;

import java.util.Arrays;

import kd.fi.v2.fah.constant.enums.xla.FahXLAHeadField;
import kd.fi.v2.fah.constant.enums.xla.FahXLALineField;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;

/**
 * XLA、凭证接口表、总账凭证与跟踪表的插入构建器
 */
public class CreateSqlBuilder {

    /**
     * 总账凭证头的列；凭证接口表在其后多出合并键、来源单据编号与请求id
     */
    public static final String[] GL_VOUCHER_HEAD = {"fid", "fnumber", "fbillstatus", "fbooktypeid", "fbookid", "forgid", "fperiodid",
            "ftypeid", "fdescription", "fvdescription", "fbizdate", "fbookeddate", "fcreatorid", "fcreatetime", "fmodifierid",
            "fmodifytime", "fattachments", "fsourcebilltype", "fsourcebillid", "fsourcesys", "fsourcetype", "fdebitlocamount",
            "fcreditlocamount", "floccurrency"};
    /**
     * Appended after the 24 head columns, so fmergekey, fsourcebillno and frequestid take
     * positions 24, 25 and 26.
     */
    public static final String[] FAH_VOUCHER_HEAD_EXTRA = {"fmergekey", "fsourcebillno", "frequestid"};
    /**
     * 总账凭证分录与凭证接口表分录的列
     */
    public static final String[] GL_VOUCHER_LINE = {"fentryid", "fid", "fseq", "faccountid", "fcurrencyid", "fmeasureunitid",
            "fassgrpid", "foriginaldebit", "foriginalcredit", "flocaldebit", "flocalcredit", "fquantity", "fprice",
            "flocalexchangerate", "fentrydc", "fdescription", "fmaincfitemid", "fmaincfassgrpid", "fmaincfamount", "fsuppcfitemid",
            "fsuppcfamount", "fexpiredate", "fbusinessnum", "fisdap", "forgid", "fperiodid"};

    /**
     * XLA头或分录的列名：FahXLAHeadField 或 FahXLALineField 的名称小写
     */
    public static String[] columns(Enum<?>[] fields) {
        // Column order follows the enum's declaration order, so position i holds values()[i] and
        // ordinals match parameter positions; for example, a constant FID becomes column fid.
        return Arrays.stream(fields).map(f -> f.name().toLowerCase()).toArray(String[]::new);
    }

    public static BaseInsertSqlBuilder createXLAHead() {
        // The first enum constant decides the first column, which receives the generated id.
        return new BaseInsertSqlBuilder("t_fah_ae_headers_tmp", columns(FahXLAHeadField.values()));
    }

    public static BaseInsertSqlBuilder createXLALine() {
        return new BaseInsertSqlBuilder("t_fah_ae_lines_tmp", columns(FahXLALineField.values()));
    }

    public static BaseInsertSqlBuilder createFahVoucherHead() {
        // Copies the 24 head columns into a 27-slot array, then fills slots 24 to 26, leaving the
        // shared arrays unchanged.
        String[] columns = Arrays.copyOf(GL_VOUCHER_HEAD, GL_VOUCHER_HEAD.length + FAH_VOUCHER_HEAD_EXTRA.length);
        System.arraycopy(FAH_VOUCHER_HEAD_EXTRA, 0, columns, GL_VOUCHER_HEAD.length, FAH_VOUCHER_HEAD_EXTRA.length);
        return new BaseInsertSqlBuilder("t_fah_vch_headers", columns);
    }

    public static BaseInsertSqlBuilder createFahVoucherLine() {
        // Shares the same array instance with createGLVoucherLine; the builder only reads it.
        return new BaseInsertSqlBuilder("t_fah_vch_lines", GL_VOUCHER_LINE);
    }

    public static BaseInsertSqlBuilder createGlVoucherHead() {
        return new BaseInsertSqlBuilder("t_gl_voucher", GL_VOUCHER_HEAD);
    }

    public static BaseInsertSqlBuilder createGLVoucherLine() {
        return new BaseInsertSqlBuilder("t_gl_voucherentry", GL_VOUCHER_LINE);
    }

    public static BaseInsertSqlBuilder createFahTrackerHead() {
        // fid comes first, so it is the column the builder fills with a generated id.
        return new BaseInsertSqlBuilder("t_fah_evt_tracker", "fid", "fsrc_billtype", "fsrc_billid", "fgl_header_id", "fstatus",
                "fxlaid", "fsrceventid", "frequestid");
    }

    public static BaseInsertSqlBuilder createFahTrackerLine() {
        return new BaseInsertSqlBuilder("t_fah_evt_trackerentry", "fentryid", "fid", "fxlaentryid", "fglentryid");
    }
}
