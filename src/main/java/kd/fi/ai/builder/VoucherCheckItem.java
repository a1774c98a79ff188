package kd.fi.ai.builder;

/**
 * What a build report line is about.
 */
public enum VoucherCheckItem {
    Bill, Template, Account, AcctItem, Currency, AccountAndCurrency, Rate, Amount, Other
}
