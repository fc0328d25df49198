/*
 * Pairs a language's display name with its short name; both are set once in the constructor and
 * only read through the getters.
 */
package cleaner.brk.security5.model.pojo;

public class LanguageInfo {
    private String languageName;
    private String shortName;

    public LanguageInfo(String languageName, String shortName) {
        this.languageName = languageName;
        this.shortName = shortName;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getShortName() {
        return shortName;
    }
}
