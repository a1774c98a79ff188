/*
 * Carries one account's identity, its two numbers, its currency rule and five boolean switches as
 * plain fields read and written through accessors. No value here is derived or validated, so each
 * check reads exactly what a loader stored.
 */
package kd.fi.ai;

import java.util.HashSet;
import java.util.Set;

/**
 * An account of the account table (bd_accountview), with the switches the voucher checks read.
 */
public class AccountView {

    private Long id;
    private String number;
    /**
     * Kept apart from number; nothing here links or checks the two.
     */
    private String longNumber;
    /**
     * "all", "descurrency" (only the currencies in acctCurrencySet) or "nocurrency".
     */
    private String acctCurrency;
    /**
     * Starts empty and the getter returns the live set, so a caller adding to it changes this
     * account; the setter swaps in the caller's set as it is, null included.
     */
    private Set<Long> acctCurrencySet = new HashSet<>();
    /**
     * These five switches are primitives, so they read false until a setter runs, and an account
     * loaded without them counts as off.
     */
    private boolean accheck;
    private boolean budgetType;
    private boolean enable;
    private boolean isqty;
    private boolean issunyi;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getAcctCurrency() {
        return acctCurrency;
    }

    public void setAcctCurrency(String acctCurrency) {
        this.acctCurrency = acctCurrency;
    }

    public Set<Long> getAcctCurrencySet() {
        return acctCurrencySet;
    }

    public void setAcctCurrencySet(Set<Long> acctCurrencySet) {
        this.acctCurrencySet = acctCurrencySet;
    }

    public boolean isAccheck() {
        return accheck;
    }

    public void setAccheck(boolean accheck) {
        this.accheck = accheck;
    }

    public boolean isBudgetType() {
        return budgetType;
    }

    public void setBudgetType(boolean budgetType) {
        this.budgetType = budgetType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isIsqty() {
        return isqty;
    }

    public void setIsqty(boolean isqty) {
        this.isqty = isqty;
    }

    public boolean isIssunyi() {
        return issunyi;
    }

    public void setIssunyi(boolean issunyi) {
        this.issunyi = issunyi;
    }
}
