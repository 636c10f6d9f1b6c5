package org.dorrorix.ui.gwt.instance;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIEntity;
import org.dorrorix.model.EIObjectProperty;
import org.dorrorix.model.EIOntConstants;
import org.dorrorix.model.EIProperty;
import org.junit.Test;

public class PropertyOrderUtilTest {

    private static EIProperty property(EIProperty property, String... groups) {
        property.getAnnotations().addAll(Arrays.asList(groups));
        return property;
    }

    private static EIProperty property(String label, String... groups) {
        return property(new EIProperty(EIEntity.create("http://example.org/" + label.replace(' ', '_'), label), ""), groups);
    }

    @Test
    public void eachPropertyGoesToTheSectionOfItsFirstMatchingRule() {
        EIProperty description = property(new EIProperty(InstanceUIConstants.RESOURCE_DESCRIPTION_ENTITY, ""), EIOntConstants.PG_PRIMARY);
        EIProperty synonym = property(new EIProperty(InstanceUIConstants.SYNONYM_ENTITY, ""));
        EIObjectProperty investigator = new EIObjectProperty(EIEntity.create("http://example.org/pi", "investigator"), "");
        investigator.getRangeList().add(new EIClass(EIEntity.create(EIOntConstants.PERSON_URI, "Person"), false, false));
        property(investigator, EIOntConstants.PG_PRIMARY);
        EIProperty location = property("location", EIOntConstants.PG_CONTACT_INFORMATION, EIOntConstants.PG_RESOURCE_PROVIDER);
        EIProperty email = property("email", EIOntConstants.PG_CONTACT_INFORMATION, EIOntConstants.PG_PRIMARY);
        EIProperty startDate = property("start date", EIOntConstants.PG_PRIMARY);
        EIProperty endDate = property("end date");
        EIProperty capitalDate = property("Date", EIOntConstants.PG_PRIMARY);
        EIProperty website = property("website", EIOntConstants.PG_SECONDARY, EIOntConstants.PG_LOCAL);
        EIProperty ungrouped = property("other");
        EIProperty note = property("note", EIOntConstants.PG_TERTIARY);
        EIProperty localId = property("local id", EIOntConstants.PG_LOCAL);
        // a description that is not a datatype property of the instance goes by its group
        EIProperty objectSynonym = property(new EIProperty(InstanceUIConstants.SYNONYM_ENTITY, ""), EIOntConstants.PG_SECONDARY);
        List<EIProperty> all = Arrays.asList(description, synonym, investigator, location, email, startDate, endDate,
                capitalDate, website, ungrouped, note, localId);

        Map<String, List<EIProperty>> sections = PropertyOrderUtil.reorderProperties(all,
                Arrays.asList(description.getEntity(), synonym.getEntity()));

        assertEquals(Arrays.asList(PropertyOrderUtil.DESCRIPTION_SECTION, PropertyOrderUtil.CONTACT_SECTION,
                PropertyOrderUtil.DATE_SECTION, PropertyOrderUtil.PRIMARY_SECTION, PropertyOrderUtil.SECONDARY_SECTION,
                PropertyOrderUtil.TERTIARY_SECTION, PropertyOrderUtil.LOCAL_SECTION), new ArrayList<String>(sections.keySet()));
        assertEquals(Arrays.asList(synonym, description), sections.get(PropertyOrderUtil.DESCRIPTION_SECTION));
        assertEquals(Arrays.asList(location, investigator, email), sections.get(PropertyOrderUtil.CONTACT_SECTION));
        assertEquals(Arrays.asList(endDate, startDate), sections.get(PropertyOrderUtil.DATE_SECTION));
        assertEquals(Arrays.asList(capitalDate), sections.get(PropertyOrderUtil.PRIMARY_SECTION));
        assertEquals(Arrays.asList(website), sections.get(PropertyOrderUtil.SECONDARY_SECTION));
        assertEquals(Arrays.asList(note, ungrouped), sections.get(PropertyOrderUtil.TERTIARY_SECTION));
        assertEquals(Arrays.asList(localId), sections.get(PropertyOrderUtil.LOCAL_SECTION));
        int placed = 0;
        for (List<EIProperty> section : sections.values()) {
            placed += section.size();
        }
        assertEquals(all.size(), placed);

        assertEquals(Arrays.asList(objectSynonym), PropertyOrderUtil.reorderProperties(Arrays.asList(objectSynonym),
                new ArrayList<EIEntity>()).get(PropertyOrderUtil.SECONDARY_SECTION));
    }
}
