package org.dorrorix.ui.gwt.instance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIProperty;

/**
 * A util class for grouping properties into sections, in the following order:
 * <ol>
 *   <li> Description
 *   <li> Contact Information
 *   <li> Dates
 *   <li> Primary
 *   <li> Secondary
 *   <li> Tertiary (including properties without a known property group)
 *   <li> Institution Specific
 * </ol>
 */
public class PropertyOrderUtil {

    /**
     * These are possible group headers (section names).
     **/
    public final static String DESCRIPTION_SECTION = "Description";
    public final static String CONTACT_SECTION = "Contact Information";
    public final static String DATE_SECTION = "Dates";

    public final static String PRIMARY_SECTION = "Primary";
    public final static String SECONDARY_SECTION = "Secondary";
    public final static String TERTIARY_SECTION = "Tertiary";
    public final static String LOCAL_SECTION = "Institution Specific";

    private static final Logger log = Logger.getLogger("PropertyOrderUtil");

    /** This is a utility class so we don't want to permit instantiations. **/
    private PropertyOrderUtil() {
        // Throwing here also blocks instantiation through reflection, not just through ordinary
        // calls.
        throw new RuntimeException("PropertyOrderUtil is a utility class and should not be instantiated.");
    }

    /**
     * This method groups the properties into sections, in the following order:
     * <ol>
     *   <li> Description
     *   <li> Contact Information (resource providers, persons, contact information)
     *   <li> Dates (in reverse order)
     *   <li> Primary
     *   <li> Secondary
     *   <li> Tertiary (including properties without a known property group)
     *   <li> Institution Specific
     * </ol>
     *
     * @param ontologyProperties The properties to reorder.
     * @param dataprops The entities of the datatype properties.
     * @return A LinkedHashMap containing the reordered properties in it's entry set.
     */
    public static Map<String, List<EIProperty>> reorderProperties(List<EIProperty> ontologyProperties,
                                                                  Collection<EIEntity> dataprops) {
        List<EIProperty> descriptionProperties = new ArrayList<EIProperty>(2);
        List<EIProperty> personProperties = new ArrayList<EIProperty>();
        List<EIProperty> contactProperties = new ArrayList<EIProperty>();
        List<EIProperty> resourceProviderProperties = new ArrayList<EIProperty>();
        List<EIProperty> dateProperties = new ArrayList<EIProperty>();
        List<EIProperty> localProperties = new ArrayList<EIProperty>();
        List<EIProperty> primaryProperties = new ArrayList<EIProperty>();
        List<EIProperty> secondaryProperties = new ArrayList<EIProperty>();
        List<EIProperty> tertiaryProperties = new ArrayList<EIProperty>();
        List<EIProperty> restOfProperties = new ArrayList<EIProperty>();
        // Insertion order of this LinkedHashMap is the section order callers see. All seven keys
        // are always present, even when a section's list is empty.
        LinkedHashMap<String, List<EIProperty>> reorderedPropertyList = new LinkedHashMap<String, List<EIProperty>>();

        // Each property lands in exactly one list: the first matching branch wins.
        for (EIProperty property : ontologyProperties) {
            // Description and synonym count only when the entity is also a datatype property.
            // Otherwise they fall through to the person and annotation checks below.
            if (property.getEntity().equals(InstanceUIConstants.RESOURCE_DESCRIPTION_ENTITY) &&
                    dataprops.contains(property.getEntity())) {
                // Inserting at index 0 reverses input order. A synonym listed after the
                // description ends up ahead of it.
                descriptionProperties.add(0, property);
            } else if (property.getEntity().equals(InstanceUIConstants.SYNONYM_ENTITY) &&
                    dataprops.contains(property.getEntity())) {
                descriptionProperties.add(0, property);
            } else if (hasPersonRange(property)) {
                personProperties.add(property);
            } else {
                // Check order matters. Resource provider beats contact information, which beats
                // the "date" label test, which beats the primary/secondary/tertiary/local groups.
                // A primary-annotated property whose label contains "date" goes to Dates.
                Set<String> annotations = property.getAnnotations();
                if (annotations.contains(EIOntConstants.PG_RESOURCE_PROVIDER)) {
                    resourceProviderProperties.add(property);   // automatically contact information
                } else if (annotations.contains((EIOntConstants.PG_CONTACT_INFORMATION))) {
                    contactProperties.add(property);
                } else if (property.getEntity().getLabel().contains("date")) {
                    // Case-sensitive substring match on the label, so "Date" or "DATE" alone does
                    // not match.
                    dateProperties.add(property);

                } else if (annotations.contains(EIOntConstants.PG_PRIMARY)) {
                    primaryProperties.add(property);
                } else if (annotations.contains(EIOntConstants.PG_SECONDARY)) {
                    secondaryProperties.add(property);
                } else if (annotations.contains(EIOntConstants.PG_TERTIARY)) {
                    tertiaryProperties.add(property);
                } else if (annotations.contains(EIOntConstants.PG_LOCAL)) {
                    localProperties.add(property);
                } else {
                    restOfProperties.add(property);
                }
            }
        }

        // Contact section order is resource providers, then person-range properties, then
        // contact-information properties, all in one reused list.
        resourceProviderProperties.addAll(personProperties);
        resourceProviderProperties.addAll(contactProperties);
        // Properties with no known group are shown after the tertiary ones, under the Tertiary
        // header.
        tertiaryProperties.addAll(restOfProperties);

        reorderedPropertyList.put(DESCRIPTION_SECTION, descriptionProperties);
        reorderedPropertyList.put(CONTACT_SECTION, resourceProviderProperties);
        // Reversed in place, so dates appear in reverse of their input order.
        Collections.reverse(dateProperties);
        reorderedPropertyList.put(DATE_SECTION, dateProperties);
        reorderedPropertyList.put(PRIMARY_SECTION, primaryProperties);
        reorderedPropertyList.put(SECONDARY_SECTION, secondaryProperties);
        reorderedPropertyList.put(TERTIARY_SECTION, tertiaryProperties);
        reorderedPropertyList.put(LOCAL_SECTION, localProperties);

        return reorderedPropertyList;
    }

    /**
     * True if the property is an object property whose only range is Person.
     */
    private static boolean hasPersonRange(EIProperty property) {
        if (!(property instanceof EIObjectProperty)) {
            return false;
        } else {
            List<EIClass> ranges = ((EIObjectProperty) property).getRangeList();
            // Exactly one range is required. A property ranging over Person plus anything else is
            // not a person property.
            if (ranges.size() == 1 && ranges.get(0).getEntity().getURI().equals(EIOntConstants.PERSON_URI)) {
                return true;
            } else {
                return false;
            }
        }
    }
}
