/*
 * Holds the package, class and object-ID conditions shared by concrete filters and tests names and
 * ID lists against them. Each setter trims its text and rebuilds the matching matcher from the
 * trimmed value, so a condition and its matcher always agree. For package and class, an empty
 * condition matches everything, and useRegex decides whether the test goes through StringMatcher
 * or through String.matches on the raw condition. Object tests always go through ObjectIDMatcher.
 * Subclasses supply a type index, and copyAttributesTo uses it to copy every setting onto another
 * filter.
 */
package bralazo.viewer.filter;

public abstract class AbstractFilter {
    // Constraints for caller
    private String packageCondition;
    private String classCondition;
    private String objectCondition;
    private boolean useRegex;

    // Internal matchers
    private StringMatcher packageMatcher;
    private StringMatcher classMatcher;
    private ObjectIDMatcher objectMatcher;

    /**
     * A fresh filter has all three conditions empty, so hasCondition is false and the package and
     * class tests pass any name.
     */
    protected AbstractFilter() {
        packageCondition = "";
        classCondition = "";
        objectCondition = "";
        useRegex = false;

        packageMatcher = new StringMatcher("");
        classMatcher = new StringMatcher("");
        objectMatcher = new ObjectIDMatcher("");
    }

    public String getPackageCondition() {
        return packageCondition;
    }

    public void setPackageCondition(String packageCondition) {
        // Trimming happens before both storing and building the matcher, so " java " and "java"
        // behave the same; a null argument throws NullPointerException at trim.
        this.packageCondition = packageCondition.trim();
        packageMatcher = new StringMatcher(this.packageCondition);
    }

    public String getClassCondition() {
        return classCondition;
    }

    public void setClassCondition(String classCondition) {
        this.classCondition = classCondition.trim();
        classMatcher = new StringMatcher(this.classCondition);
    }

    public String getObjectCondition() {
        return objectCondition;
    }

    public abstract void setTypeIndex(int idx);
    public abstract int getTypeIndex();

    public void setObjectCondition(String objectCondition) {
        this.objectCondition = objectCondition.trim();
        objectMatcher = new ObjectIDMatcher(this.objectCondition);
    }

    public boolean getUseRegex() { return useRegex; }
    /**
     * Toggling useRegex does not rebuild any matcher; it only selects which test matchPackage and
     * matchClass run, so it can be set before or after the conditions.
     */
    public void setUseRegex(boolean useRegex) { this.useRegex = useRegex; }


    /**
     * Any one non-empty condition makes this true; useRegex has no effect on the result.
     */
    protected boolean hasCondition() {
        if (this.packageCondition.length() == 0 &&
            this.classCondition.length() == 0 &&
            this.objectCondition.length() == 0) {

            return false;
        }
        else {
            return true;
        }
    }

    protected boolean matchPackage(String packageName) {
        // && binds tighter than ||, so this passes on an empty condition, a StringMatcher hit in
        // plain mode, or a whole-string regex match in regex mode. For example, "java\\..*"
        // matches "java.util" but not "xjava.util". A malformed pattern only throws, as
        // PatternSyntaxException, when this test runs.
        if (this.packageCondition.length() == 0 ||
            useRegex == false && packageMatcher.match(packageName) ||
            useRegex != false && packageName.matches(this.packageCondition)) {

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Same three-way test as matchPackage, applied to the class name and class condition.
     */
    protected boolean matchClass(String className) {
        if (this.classCondition.length() == 0 ||
            useRegex == false && classMatcher.match(className) ||
            useRegex != false && className.matches(this.classCondition)) {

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Unlike the package and class tests, this has no empty-condition shortcut; the result depends
     * entirely on the ObjectIDMatcher built from the trimmed condition.
     */
    protected boolean matchObject(int[] ids) {
        return objectMatcher.match(ids);
    }

    protected void copyAttributesTo(AbstractFilter clone) {
        // The type index is copied first. The other setters then re-trim the values and rebuild
        // the clone's own matchers instead of sharing this filter's.
        clone.setTypeIndex(getTypeIndex());
        clone.setPackageCondition(getPackageCondition());
        clone.setClassCondition(getClassCondition());
        clone.setObjectCondition(getObjectCondition());
        clone.setUseRegex(getUseRegex());
    }
}
