/*
 * Looks up localized strings from properties bundles; on runtimes detected as 1.0 both getString
 * forms return null. Each instance loads one bundle at construction with ResourceBundle.getBundle.
 * The four-argument constructor falls back to a class loader search and then to files under a
 * code-base URL, each trying locale-specific names before the plain one. The instance getString
 * tries the key as given, then with the locale appended. Static helpers load a bundle on each
 * call, record runtime and sandbox detection in static flags, read a bundle's declared encoding
 * and recognize @key@ markers.
 */
package marimba.gui;

import java.awt.Panel;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import marimba.io.FastInputStream;

public class StringResources {
    /**
     * Evaluated once at class load; when true the constructors load nothing and both getString
     * forms return null.
     */
    static final boolean JDK10 = isJDK10();
    /**
     * True when reading system properties is refused, as in a sandboxed applet.
     */
    static final boolean APPLET = isAppletContext();

    private java.util.ResourceBundle    resources = null;
    private String                      resourceName;
    private Locale                      resourceLocale;
    /**
     * Value of the bundle's _encoding_ key, or 8859_1 when the bundle lacks it.
     */
    private String                      encoding;


    public String getResourceEncoding() {
        return encoding;
    }

    public Locale getResourceLocale() {
        return resourceLocale;
    }

    private ResourceBundle getLoaderResource(String resourceName,
                                             Locale locale,
                                             ClassLoader loader)
    {
        // Candidate names go from most to least specific and the loader's first hit is used; for a
        // locale without a variant the first two names are the same, e.g. name_fr_FR.properties
        // twice.
        URL resUrl = null;
        //
        // Try
        // FILENAME_language_country.properties
        //
        if ((resUrl = loader.getResource(resourceName
             + "_" + locale.toString() +
             ".properties")) == null) {
        //
        // Try
        // FILENAME_language_alpha-2 code.properties
        // Example: FILENAME_fr_FR.properties:
        //
        if ((resUrl = loader.getResource(resourceName + "_" +
             locale.getLanguage() + "_" +
             locale.getCountry() +
             ".properties")) == null) {
        //
        // Try
        // FILENAME_language.properties
        //
        if ((resUrl = loader.getResource(resourceName + "_" +
        locale.getLanguage() + ".properties")) == null) {
        //
        // Try
        // FILENAME + ".properties"
        //
        if ((resUrl = loader.getResource(resourceName + ".properties")) == null) {
                return null;
            }
        }
        }
        }
        // A file that was found but fails to open or parse gives null without trying the remaining
        // names; the stream is closed whether or not parsing succeeds.
        try {
            InputStream is = new FastInputStream(resUrl.openStream());
            try {
                return new PropertyResourceBundle(is);
            } finally {
                is.close();
            }

        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Loads the resource file relative to a base URL
     */

    private ResourceBundle getBaseResource(String resourceName,
                                           Locale locale,
                                           URL base)
    {
        URL resUrl = null;
        // Unlike getLoaderResource, each candidate has its own try, so failing to open or parse
        // one name moves on to the next.
        try {
            //
            // Try
            // FILENAME_language_country.properties
            //
            resUrl = new URL(base, resourceName
                             + "_" + locale.toString() +
                             ".properties");
            InputStream is = new FastInputStream(resUrl.openStream());
            try {
                return new PropertyResourceBundle(is);
            } finally {
                is.close();
            }

        } catch (Exception ignore) {}

        try {
            //
            // Try
            // FILENAME_language_alpha-2 code.properties
            // Example: FILENAME_en_US.properties:
            //
            resUrl = new URL(base, resourceName
                             + "_" + locale.getLanguage() + "_" + locale.getCountry() +
                             ".properties");
            InputStream is = new FastInputStream(resUrl.openStream());
            try {
                return new PropertyResourceBundle(is);
            } finally {
                is.close();
            }

        } catch (Exception ignore) {}

        try {
            //
            // Try
            // FILENAME_language.properties
            //
            resUrl = new URL(base, resourceName
                             + "_" + locale.getLanguage()
                             + ".properties");
            InputStream is = new FastInputStream(resUrl.openStream());
            try {
                return new PropertyResourceBundle(is);
            } finally {
                is.close();
            }

        } catch (Exception ignore) {}

        try {
            //
            // Try
            // FILENAME + ".properties"
            //
            resUrl = new URL(base, resourceName + ".properties");
            InputStream is = new FastInputStream(resUrl.openStream());
            try {
                return new PropertyResourceBundle(is);
            } finally {
                is.close();
            }

        } catch (Exception ignore) {}
        // Null when none of the four names loads.
        return null;
    }

    public StringResources(String _resourceName) {
        if (!JDK10) {
            // Uses the default locale; getBundle throws MissingResourceException when no bundle
            // exists, and that reaches the caller.
            resources = ResourceBundle.getBundle(_resourceName);
            resourceName = _resourceName;
            resourceLocale = Locale.getDefault();
            try {
                encoding = resources.getString("_encoding_");
            } catch(MissingResourceException e) {
                encoding = "8859_1";
            }
        }
    }

    public StringResources(String _resourceName, Locale locale) {
        if (!JDK10) {
            resources = ResourceBundle.getBundle(_resourceName, locale);
            resourceName = _resourceName;
            resourceLocale = locale;
            try {
                encoding = resources.getString("_encoding_");
            } catch(MissingResourceException e) {
                encoding = "8859_1";
            }
        }
    }

    public StringResources(String _resourceName,
                           java.util.Locale _resourceLocale,
                           java.net.URL codeBase,
                           ClassLoader loader) {
        if (!JDK10) {
            resourceName = _resourceName;
            resourceLocale = _resourceLocale;

            try {
                // The standard lookup comes first; only its failure starts the class loader search
                // and then the code-base search.
                resources = ResourceBundle.getBundle(_resourceName, _resourceLocale);
            } catch (MissingResourceException e) {
                if ((resources = getLoaderResource(_resourceName,
                                                        _resourceLocale,
                                                        loader)) == null) {
                    resources = getBaseResource(_resourceName,
                                                _resourceLocale,
                                                codeBase);
                }
                if (resources == null) {
                    // All three searches failing is reported as MissingResourceException with
                    // empty class and key names.
                    throw new MissingResourceException
                        ("Can't find resource file " + _resourceName, "", "");
                }
             }
             try {
                encoding = resources.getString("_encoding_");
            } catch(MissingResourceException e) {
                encoding = "8859_1";
            }
        }
    }

    public String getString(String key) {
        String str = null;
        if (resources == null) return null;
        try {
            str = (JDK10) ? key : resources.getString(key);
        }
        catch (MissingResourceException ex) {
            // A missing key is retried with the locale appended, so key title with locale fr_FR
            // also tries title_fr_FR.
            try {
                str = (JDK10) ? key : resources.getString(key + '_' +
                                               resourceLocale.toString());
            }
            catch (MissingResourceException ex1) {
                str = null;
            }
        }
        return str;
    }

    public static String getString(String baseName,
                                   String resName) {
        try {
            // A null locale means the default locale in the three-argument form.
            return StringResources.getString(baseName, resName, null);
        }
        catch (MissingResourceException ex) {
            return null;
        }
    }

    public static String getString(String baseName,
                                   String resName,
                                   Locale l) {
        String get = null;
        if (JDK10) return null;

        ResourceBundle res = null;
        try {
            // The bundle is looked up on every call; a missing bundle gives null instead of
            // throwing.
            res = (l != null) ? ResourceBundle.getBundle(baseName, l) : ResourceBundle.getBundle(baseName);
        }
        catch (MissingResourceException ex) {
            return null;
        }

        try {
            get = (JDK10) ? resName : res.getString(resName);
        }
        catch (MissingResourceException mre1) {
            try {
                // The fallback suffix uses the given locale or, when it is null, the default one.
                get = (JDK10) ? resName : res.getString(resName + '_' +
                                               (l != null ? l : Locale.getDefault()).toString());
            }
            catch (MissingResourceException mre2) {
                get = null;
            }
        }
        return get;
    }

    /**
     * Any version string starting with "1.0" or "inter" counts as 1.0 without probing.
     * Otherwise Panel.getSize(), which the 1.0 AWT classes lack, tests the actual classes.
     */
    public static boolean isJDK10()  {
        String vmVersion = System.getProperty("java.version");
        if (!vmVersion.startsWith("1.0") &&
            !vmVersion.startsWith("inter")) {
            try {
                Panel p = new Panel();
                p.getSize();
                return false;
            }
            catch (NoSuchMethodError e) {
                // The mismatch is printed to standard output before returning true.
                System.out.println("Warning! VM reports version " +
                                   vmVersion + " but uses AWT classes version 1.0");
                return true;
            }
        }
        return true;
    }

    public static boolean isKey(String string) {
        // A key needs at least one character between its @ markers: @title@ qualifies, @@ does not
        // because its length is 2.
        if ( (string != null) &&
             (string.length() > 2) &&
             (string.startsWith("@")) &&
             (string.endsWith("@")) ) return true;
        return false;
    }

    public static String stripKey(String string) {
        if (StringResources.isKey(string)) {
            // Everything between the first and last @ is kept, so @a@b@ becomes a@b; non-keys,
            // null included, come back unchanged.
            return string.substring( string.indexOf("@") + 1, string.lastIndexOf("@"));
        }
        return string;
    }

    public static boolean isAppletContext() {
        // A security manager that forbids reading these properties throws SecurityException; any
        // other throwable here is also treated as an applet context.
        try {
            System.getProperty("file.encoding");
            System.getProperty("marimba.builder");
            return false;
        }
        catch (SecurityException e) {
            return true;
        }
        catch (Throwable t) {
            return true;
        }
    }

    public String getResourceName() {
        return resourceName;
    }

    public static String getResourceEncoding(String resourceName,
                                             Locale locale) {
        ResourceBundle rb = null;
        try {
            // Null when the bundle is missing and 8859_1 when it has no _encoding_ key; unlike the
            // instance methods this ignores JDK10.
            rb = (locale!=null) ? ResourceBundle.getBundle(resourceName, locale) : ResourceBundle.getBundle(resourceName);
        } catch(MissingResourceException e){
            return null;
        }
        try {
            return rb.getString("_encoding_");
        } catch(MissingResourceException e){
            return "8859_1";
        }
    }
}
