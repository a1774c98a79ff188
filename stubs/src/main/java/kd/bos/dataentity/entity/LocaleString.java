// Stand-in for the platform class: a text in the stand-in's one language.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
