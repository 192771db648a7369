/*
 * Keeps an ordered list of global filter sets, starting with one named "Default Global Filters",
 * and a list of registered local sets. Each set list has a name list at matching indices. Every
 * registered local set gets as parent a shared redirecter set whose parent is the default global
 * set, so locals reach global filters through one level. disposeFilter removes a local set and its
 * name together so the two lists stay aligned.
 */
package bralazo.viewer.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterManager {
    private List<FilterSet> globalFilters;
    private List<String> globalFilterName;

    /**
     * Parent given to every local set. Its own parent is the default global set, so local sets
     * reach the global filters through this one shared set.
     */
    private FilterSet globalFilterRedirecter;
    private List<String> localFilterName;
    private List<FilterSet> localFilters;


    public FilterManager() {
        FilterSet defaultSet = new FilterSet();
        globalFilters = new ArrayList<FilterSet>();
        globalFilters.add(defaultSet);
        globalFilterName = new ArrayList<String>();
        globalFilterName.add("Default Global Filters");

        localFilters = new ArrayList<FilterSet>();
        localFilterName = new ArrayList<String>();

        globalFilterRedirecter = new FilterSet();
        globalFilterRedirecter.setParentFilter(defaultSet);
    }


    public FilterSet getGlobalFilterSet(int idx) {
        return globalFilters.get(idx);
    }

    public int getGlobalFilterCount() {
        return globalFilters.size();
    }

    public String getGlobalFilterName(int idx) {
        return globalFilterName.get(idx);
    }

    public void registerFilterSet(FilterSet filter, String name) {
        // Registration order is the order FilterDialog lists local sets in; registering the same
        // set twice adds it twice.
        filter.setParentFilter(globalFilterRedirecter);
        localFilters.add(filter);
        localFilterName.add(name);
    }


    public int getLocalFilterCount() {
        return localFilters.size();
    }

    public FilterSet getLocalFilter(int idx) {
        return localFilters.get(idx);
    }

    public String getLocalFilterName(int idx) {
        return localFilterName.get(idx);
    }

    public void disposeFilter(FilterSet filters) {
        // Looks up by equals and removes only the first match, with its name; a set that was never
        // registered is ignored, and the removed set's parent is left as it was.
        int idx = localFilters.indexOf(filters);
        if (idx == -1) {
            return;
        }

        localFilters.remove(idx);
        localFilterName.remove(idx);
    }
}
