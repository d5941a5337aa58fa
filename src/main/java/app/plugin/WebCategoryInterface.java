/*
 * Supplies a web category string from an implementer.
 */
package app.plugin;

public interface WebCategoryInterface {
    String getWebCategory();
}
