package bralazo.viewer.filter;

import java.util.List;

public class FilterFactory {
    /**
     * Joins the labels, skipping "<CLASS>", into a comma-separated object condition; e.g.
     * ["3","<CLASS>","7"] gives "3,7". labels must not be empty.
     */
    public static ObjectFilter createObjectFilter(int filterType, List<String> labels) {
        StringBuilder builder = new java.lang.StringBuilder();

        if (acceptLabel(labels.get(0))) {
            builder.append(labels.get(0));
        }

        for(int i = 1; i < labels.size(); i++) {
            if (acceptLabel(labels.get(i))) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(labels.get(i));
            }
        }

        ObjectFilter filter = new ObjectFilter();
        filter.setVisibleState(filterType);
        filter.setObjectCondition(builder.toString());

        return filter;
    }

    private static boolean acceptLabel(String label) {
        // ignore <CLASS> label
        return !label.equals("<CLASS>");
    }

    /**
     * Matches on package and class, with a fixed object condition of "0".
     */
    public static ObjectFilter createStaticObjectFilter(int filterType, String packageName, String className) {
        ObjectFilter filter = new ObjectFilter();
        filter.setVisibleState(filterType);
        filter.setPackageCondition(packageName);
        filter.setClassCondition(className);
        filter.setObjectCondition("0");

        return filter;
    }
}
