// Stand-in for the finance extension class: an account table switch: the old and new table and the accounts mapped between them.
package kd.bos.ext.fi.accountref;

public class AccountTableRef {

    private Long oldAccountTableId;
    private Long newAccountTableId;
    private AccountRef accountRef;

    public Long getOldAccountTableId() {
        return oldAccountTableId;
    }

    public void setOldAccountTableId(Long oldAccountTableId) {
        this.oldAccountTableId = oldAccountTableId;
    }

    public Long getNewAccountTableId() {
        return newAccountTableId;
    }

    public void setNewAccountTableId(Long newAccountTableId) {
        this.newAccountTableId = newAccountTableId;
    }

    public AccountRef getAccountRef() {
        return accountRef;
    }

    public void setAccountRef(AccountRef accountRef) {
        this.accountRef = accountRef;
    }
}
