package amazon.android.config;

import android.content.SharedPreferences;

import java.util.Map;

/**
 * Key-value access to one config store backed by SharedPreferences. Keys arrive here already
 * namespaced by ConfigBase; the editor adds no prefix of its own. Each type has a typed setter and
 * a String setter taking its string form. Each getter returns the caller's default when the key is
 * missing or its value cannot be parsed as that type. ConfigurationValue.hasConfiguration relies
 * on contains.
 */
public interface ConfigEditor {

    /**
     * @return The underlying {@link SharedPreferences} which back this editor.
     */
    SharedPreferences getSharedPreferences();

    /**
     * @param key The key to save the given string as.
     * @param value The value to associate with the given key.
     */
    void setStringConfig(final String key, final String value);

    /**
     * Retrieves the string associated with the given key
     *
     * @param key The key to retrieve the associated string for.
     * @return the value associated with the given key, or the given defaultValue if inexistent.
     */
    String getStringConfig(final String key, final String defaultValue);

    /**
     * @param key The key to save the given int as.
     * @param value The value to associate with the given key.
     */
    void setIntConfig(final String key, final int value);

    /**
     * @param key The key to save the string representation of int as.
     * @param value The string representation of the value to associate with the given key.
     */
    void setIntConfig(final String key, final String value);

    /**
     * Retrieves the integer associated with the given key
     *
     * @param key The key to retrieve the associated int for.
     * @param defaultValue The default value to return if the key is inexistent or its associated value is not parseable as an int.
     * @return the int associated with the given key, or the given default value on failure to retrieve.
     */
    int getIntConfig(final String key, final int defaultValue);

    /**
     * @param key The key to save the given long as.
     * @param value The value to associate with the given key.
     */
    void setLongConfig(final String key, final long value);

    /**
     * @param key The key to save the string representation of long as.
     * @param value The string representation of the value to associate with the given key.
     */
    void setLongConfig(final String key, final String value);

    /**
     * Retrieves the long associated with the given key
     *
     * @param key The key to retrieve the associated long for.
     * @param defaultValue The default value to return if the key is inexistent or its associated value is not parseable as a long.
     * @return the long associated with the given key, or the given default value on failure to retrieve.
     */
    long getLongConfig(String key, long defaultValue);

    /**
     * @param key The key to save the given float as.
     * @param value The value to associate with the given key.
     */
    void setFloatConfig(final String key, final float value);

    /**
     * @param key The key to save the string representation of float as.
     * @param value The string representation of the value to associate with the given key.
     */
    void setFloatConfig(final String key, final String value);

    /**
     * Retrieves the float associated with the given key
     *
     * @param key The key to retrieve the associated float for.
     * @param defaultValue The default value to return if the key is inexistent or its associated value is not parseable as a float.
     * @return the float associated with the given key, or the given default value on failure to retrieve.
     */
    float getFloatConfig(String key, float defaultValue);

    /**
     * @param key The key to save the given boolean as.
     * @param value The value to associate with the given key.
     */
    void setBooleanConfig(final String key, final boolean value);

    /**
     * @param key The key to save the string representation of boolean as.
     * @param value The string representation of the value to associate with the given key.
     */
    void setBooleanConfig(final String key, final String value);

    /**
     * Retrieves the boolean associated with the given key
     *
     * @param key The key to retrieve the associated boolean for.
     * @param defaultValue The default value to return if the key is inexistent or its associated value is not parseable as a boolean.
     * @return the boolean associated with the given key, or the given default value on failure to retrieve.
     */
    boolean getBooleanConfig(String key, boolean defaultValue);

    /**
     * Removes any object associated with the given key.
     */
    void remove(final String key);

    /**
     * Retrieves all the objects that are associated with each of the keys,
     * where the objects are looked up as key-value pairs.
     */
    Map<String, Object> getAll();

    /**
     * @return true if the configuration data factory contains a mapping for the key, false otherwise.
     */
    boolean contains(final String key);

}
