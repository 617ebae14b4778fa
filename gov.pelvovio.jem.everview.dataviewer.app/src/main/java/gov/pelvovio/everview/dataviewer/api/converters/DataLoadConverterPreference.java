/*
 * Stores and restores, per file extension, which data load converter the user prefers, using the
 * workbench preference store. setPreferredConverter saves the converter's class name under a key
 * built from this class's name and the extension. getPreferredConverter reads that name back and
 * creates a new instance by reflection. Both methods must build the key the same way for a saved
 * choice to be found.
 */
package gov.pelvovio.everview.dataviewer.api.converters;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFeaturedDataLoadConverter;
import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;

import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.ui.PlatformUI;

public final class DataLoadConverterPreference {

  /** The logger for this class. */
  private static final Logger log
      = Logger.getLogger(DataLoadConverterPreference.class);

  /**
   * Gets the preferred converter for the file extension.
   *
   * @param p_Extension the extension
   * @return the preferred converter
   */
  public static Optional<IFeaturedDataLoadConverter>
      getPreferredConverter(
          final FileExtension p_Extension) {

    Preconditions.checkNotNull(p_Extension, "Extension must be specified.");

    // For an extension string ext, the key is this class's fully qualified name, then an
    // underscore, then ext.
    final String key = String.format("%s_%s",
        DataLoadConverterPreference.class.getName(),
        p_Extension.getExtension());

    final String value = PlatformUI
        .getPreferenceStore().getString(key);

    // An unset key yields an empty value, which skips reflection and ends in Optional.empty().
    if (!Strings.isNullOrEmpty(value)) {

      try {

        // A new converter is created on every call, which needs an accessible no-argument
        // constructor. Each failure below is only logged, so callers simply receive an empty
        // Optional.
        final IFeaturedDataLoadConverter newInstance
            = (IFeaturedDataLoadConverter)
              Class.forName(value).newInstance();

        return Optional.of(newInstance);

      } catch (final ClassCastException e) {

        final String message = String.format(
            "Unable to cast %s to IFeaturedDataLoadConverter", value);

        log.error(message, e);

      } catch (final InstantiationException e) {

        final String message
            = String.format("Unable to instantiate %s", value);

        log.error(message, e);

      } catch (final IllegalAccessException e) {

        final String message = String
            .format("Unable to access constructor for %s", value);

        log.error(message, e);

      } catch (final ClassNotFoundException e) {

        final String message
            = String.format("Unable to locate the class %s", value);

        log.error(message, e);
      }
    }

    return Optional.empty();
  }

  /**
   * Sets the preferred converter for the extension.
   *
   * @param p_Extension the extension
   * @param p_Converter the converter
   */
  public static void setPreferredConverter(
      final FileExtension p_Extension,
      final IFeaturedDataLoadConverter p_Converter) {

    Preconditions.checkNotNull(p_Extension, "Extension must be specified.");
    Preconditions.checkNotNull(p_Converter, "Converter must be specified.");

    final String key = String.format("%s_%s",
        DataLoadConverterPreference.class.getName(),
        p_Extension.getExtension());

    // Only the class name is stored, not the instance, so any state the converter holds is not
    // carried into the instance created later.
    PlatformUI.getPreferenceStore()
        .setValue(key, p_Converter.getClass().getName());
  }

  /** Constructor. */
  private DataLoadConverterPreference() {

  }

}
