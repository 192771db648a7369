package bralazo.viewer.filter;

import java.util.List;

public class FilterFactory {
    /**
     * Joins the labels, skipping "<CLASS>", into a comma-separated object condition; e.g.
     * ["3","<CLASS>","7"] gives "3,7". The static ID 0, which the static filters cover, is left
     * out of a range too: ["0-2"] gives "1-2". labels must not be empty.
     */
    public static ObjectFilter createObjectFilter(int filterType, List<String> labels) {
        StringBuilder builder = new StringBuilder();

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
        // Only the first label can hold 0, the IDs being sorted.
        if (builder.indexOf("0-") == 0) {
            builder.replace(0, 1, "1");
        }

        ObjectFilter filter = new ObjectFilter();
        filter.setVisibleState(filterType);
        filter.setObjectCondition(builder.toString());

        return filter;
    }

    private static boolean acceptLabel(String label) {
        // ignore <CLASS> label, and the static ID 0 in a list of several IDs
        return !label.equals("<CLASS>") && !label.equals("0");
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
