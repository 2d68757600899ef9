/*
 * Unit tests for Kotlin metadata model pieces: Annotation equality that ignores argument order,
 * the default extensions of a ValueParameter, accessor naming and special built-in names, and the
 * ordering of FlaggedItem. The item helper builds a minimal FlaggedItem from a key and a flag so
 * the ordering can be checked without other types.
 */
package metadata.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.mapping.BuiltinSpecials;
import app.mapping.JvmNames;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlinx.metadata.KmAnnotationArgument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xi.MetadataExtensions;
import xi.ModelMetadataExtensions;
import xj.FlaggedItem;
import xj.SortKey;

@RunWith(RobolectricTestRunner.class)
public class KotlinFragmentsTest {
    @Test
    public void annotationsWithTheSameArgumentsInAnyOrderAreEqual() {
        // LinkedHashMap keeps insertion order, so a and b iterate in different orders while
        // holding the same pairs.
        Map<String, KmAnnotationArgument> a = new LinkedHashMap<>();
        a.put("since", new KmAnnotationArgument.StringValue("1.0"));
        a.put("level", new KmAnnotationArgument.IntValue(2));
        Map<String, KmAnnotationArgument> b = new LinkedHashMap<>();
        b.put("level", new KmAnnotationArgument.IntValue(2));
        b.put("since", new KmAnnotationArgument.StringValue("1.0"));
        assertEquals(new Annotation("kotlin/Deprecated", a), new Annotation("kotlin/Deprecated", b));
        // Equal annotations must also hash alike, or they would misbehave as keys in hash maps and
        // sets.
        assertEquals(new Annotation("kotlin/Deprecated", a).hashCode(), new Annotation("kotlin/Deprecated", b).hashCode());
        // Same arguments under a different class name must not count as equal.
        assertNotEquals(new Annotation("kotlin/Suppress", a), new Annotation("kotlin/Deprecated", b));
    }

    @Test
    public void valueParameterStartsWithOneExtensionPerRegisteredImplementation() {
        ValueParameter parameter = new ValueParameter("count");
        // One extension per registered MetadataExtensions instance, with the value-parameter
        // extension first.
        assertEquals(MetadataExtensions.Companion.getInstances().size(), parameter.extensions.size());
        assertSame(ModelMetadataExtensions.ValueParameterExtension.TYPE, parameter.extensions.get(0).getType());
    }

    @Test
    public void accessorNamesFollowTheIsPrefixRule() {
        // A name that already starts with "is" keeps it as the getter name, while "island" is not
        // taken as is-prefixed and gets "get" plus a capital, "getIsland".
        assertEquals("isOpen", JvmNames.getterName("isOpen"));
        assertEquals("getIsland", JvmNames.getterName("island"));
        // For an is-prefixed property the setter drops "is", so "isOpen" becomes "setOpen".
        assertEquals("setOpen", JvmNames.setterName("isOpen"));
        assertEquals("setName", JvmNames.setterName("name"));
        // "is" alone has nothing after the prefix, so it does not count as is-prefixed.
        assertFalse(JvmNames.isIsPrefixedName("is"));
        assertEquals("kotlin/jvm/internal/RepeatableContainer", JvmNames.INSTANCE.getRepeatableContainerClassId().asString());
        assertTrue(BuiltinSpecials.INSTANCE.isSpecialName(Name.identifier("containsKey")));
        assertFalse(BuiltinSpecials.INSTANCE.isSpecialName(Name.identifier("size")));
    }

    /**
     * Only the key and the default flag are supplied; compareTo is inherited from FlaggedItem.
     */
    static FlaggedItem item(String key, boolean flagged) {
        return new FlaggedItem() {
            @Override public SortKey getKey() { return new SortKey(key); }
            @Override public boolean flagDefault() { return flagged; }
        };
    }

    @Test
    public void sortableItemsOrderByKeyThenUnflaggedAfterFlagged() {
        // Keys are compared first, so "a" sorts before "b" whatever the flags are.
        assertTrue(item("a", false).compareTo(item("b", true)) < 0);
        // With equal keys, an unflagged item sorts after a flagged one, and compareTo returns
        // exactly 1, -1 or 0 rather than any sign.
        assertEquals(1, item("b", false).compareTo(item("b", true)));
        assertEquals(-1, item("b", true).compareTo(item("b", false)));
        assertEquals(0, item("b", true).compareTo(item("b", true)));
    }
}
