package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields a template sorts the entries of its vouchers by, in order: "dc" (debit rows first)
 * and "account" (account number).
 */
public class VchTplEntryNewSortOption {

    private List<String> fields = new ArrayList<>();

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
