// Stand-in for the platform interface: a service behind a special list column: its compares, the filter of a search on it, and its cell values.
package kd.bos.list.column;

import kd.bos.form.FormShowParameter;
import kd.bos.list.service.ListFormShowParameterIn;
import kd.bos.list.service.PackageDataServiceIn;
import kd.bos.list.service.PackageDataServiceResults;
import kd.bos.orm.query.QFilter;

public interface ListColumnCompareService {

    ListColumnCompares getListColumnCompares(ListColumnMeta listColumnMeta);

    /** The compares offered in a filter scheme: by default those of the list. */
    default ListColumnCompares getSchemeFilterColumnCompares(ListColumnMeta listColumnMeta) {
        return getListColumnCompares(listColumnMeta);
    }

    QFilter search(ComboSearchValue searchValue);

    PackageDataServiceResults packageData(PackageDataServiceIn packageDataServiceIn);

    FormShowParameter getFormShowParameter(ListFormShowParameterIn listFormShowParameterIn);
}
