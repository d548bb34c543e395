// Stand-in for the platform: a filter-scheme column with options.
package kd.bos.filter;

public class SchemeFilterColumn extends CommonFilterColumn {

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
