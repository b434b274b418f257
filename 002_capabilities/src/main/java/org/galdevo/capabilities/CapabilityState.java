/*
 * Keeps, in one static instance, the capabilities that may be used and the subset currently
 * resolved. loadCapabilities fills a defined list and an id lookup map, taken either from a
 * comma-separated id string or from every CapabilityEnum constant. resolve and restore check
 * requested ids against that map and replace the resolved map in a single assignment. A test flag,
 * set by a non-empty id string or by setInstanceForTest, decides whether the UNAVAILABLE number
 * can be resolved and reported. reset clears only the resolution and leaves the loaded definitions
 * in place.
 */
package org.galdevo.capabilities;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galdevo.capabilities.protobuf.Capabilities;
import org.galdevo.capabilities.protobuf.Capability;
import org.galdevo.capabilities.protobuf.CapabilityEnum;

public class CapabilityState {
    private static CapabilityState INSTANCE = new CapabilityState();
    private Capabilities definedCapabilities;
    private Map<Integer, Capability> definedCapIds;
    private boolean resolved = false;
    private boolean loaded = false;
    private Map<Integer, Capability> resolvedCapabilities;
    private boolean test = false;

    public static void setInstanceForTest(CapabilityState instance) {
    	INSTANCE = instance;
        INSTANCE.test = true;
    }

    public static void loadCapabilities(String capabilities) {
        List<Capability> definedCapabilityList = new ArrayList<>();
        INSTANCE.definedCapIds = new HashMap<Integer, Capability>();
        // A blank or null string selects the enum constants; otherwise each trimmed piece must
        // parse as an int. A piece like "x" throws NumberFormatException after definedCapIds has
        // already been replaced, while definedCapabilities and loaded keep their earlier values.
        if (!Strings.nullToEmpty(capabilities).trim().isEmpty()) {
            Splitter splitter = Splitter.on(",").omitEmptyStrings().trimResults();
            List<String> caps = splitter.splitToList(capabilities);
            for (String id : caps) {
                // The name is the id text itself, so "7" gives id 7 named "7". A repeated id is
                // listed twice but kept once in the map.
                Capability cap = Capability.newBuilder().setId(Integer.parseInt(id)).setName(id).build();
                definedCapabilityList.add(cap);
                INSTANCE.definedCapIds.put(cap.getId(), cap);
            }
            INSTANCE.test = true;
        }
        else {
            for (CapabilityEnum e : CapabilityEnum.values()) {
                Capability cap = Capability.newBuilder().setId(e.getNumber()).setName(e.name()).build();
                definedCapabilityList.add(cap);
                INSTANCE.definedCapIds.put(cap.getId(), cap);
            }
        }

        Capabilities.Builder builder = Capabilities.newBuilder();
        builder.addAllCapabilities(definedCapabilityList);
        INSTANCE.definedCapabilities = builder.build();
        INSTANCE.loaded = true;
    }

    public static boolean isLoaded() {
        return INSTANCE.loaded;
    }

    public static boolean isAvailable(CapabilityEnum e){
        // False before any successful resolve and again after reset.
        if (!INSTANCE.resolved || INSTANCE.resolvedCapabilities==null) return false;
        if (!INSTANCE.test && e == CapabilityEnum.UNAVAILABLE) return false;
        return INSTANCE.resolvedCapabilities.containsKey(e.getNumber());
    }

    static Capabilities getDefinedCapabilities() {
        return INSTANCE.definedCapabilities;
    }

    static List<Capability> getDefinedCapabilityList() {
        return INSTANCE.definedCapabilities.getCapabilitiesList();
    }

    static List<Capability> getResolvedCapabilityList() {
        if(INSTANCE.resolvedCapabilities==null){
            return new ArrayList<Capability>();
        }
        return new ArrayList<Capability>(INSTANCE.resolvedCapabilities.values());
    }

    /**
     * Requires a prior loadCapabilities. Ids keep list order, duplicates included, and null is
     * returned instead of an empty array.
     */
    static int[] getDefinedCapabilityListIds() {
        int count = INSTANCE.definedCapabilities.getCapabilitiesCount();
        if (count > 0) {
            int[] ids = new int[count];
            for (int i = 0; i < count; i++) {
                ids[i] = INSTANCE.definedCapabilities.getCapabilities(i).getId();
            }
            return ids;
        }
        return null;
    }

    /**
     * Ids come out in HashMap key order, not sorted, and null stands for both no resolution and an
     * empty one.
     */
    static int[] getResolvedCapabilityListIds() {
        if (INSTANCE.resolvedCapabilities!=null && !INSTANCE.resolvedCapabilities.isEmpty()) {
            int[] ids = new int[INSTANCE.resolvedCapabilities.size()];
            int i=0;
            for(Integer id: INSTANCE.resolvedCapabilities.keySet()){
                ids[i++] = id;
            }
            return ids;
        }
        return null;
    }

    static boolean isResolved(){
       return INSTANCE.resolved;
    }

    static void reset() {
        INSTANCE.resolvedCapabilities = null;
        INSTANCE.resolved = false;
    }

    /**
     * loadCapabilities must have run whenever capIds is non-empty. An id missing from the defined
     * map returns false and leaves the previous resolution untouched, because the new map is
     * assigned only at the end. An empty set succeeds and resolves to nothing.
     */
    static boolean resolve(Set<Integer> capIds){
        Map<Integer, Capability> map = new HashMap<>();
        for(Integer c: capIds) {
            if (INSTANCE.definedCapIds.containsKey(c)) {
                // Outside test mode the UNAVAILABLE number is dropped silently instead of failing
                // the call.
                if (!INSTANCE.test && c == CapabilityEnum.UNAVAILABLE.getNumber())
                    continue;
                map.put(c, INSTANCE.definedCapIds.get(c));
            } else {
                return false;
            }
        }
        INSTANCE.resolvedCapabilities = map;
        INSTANCE.resolved = true;
        return true;
    }

    /**
     * Resolves again to the given ids, provided they are a non-empty subset
     * of the currently resolved capabilities.
     */
    static boolean restore(Set<Integer> capIds){
        // E.g. with {1, 2, 3} resolved, {1, 3} narrows the resolution, while {4}, an empty set, or
        // any call after reset returns false.
        if(capIds.isEmpty() || INSTANCE.resolvedCapabilities==null || !INSTANCE.resolvedCapabilities.keySet().containsAll(capIds)){
            return false;
        }
        return resolve(capIds);
    }

    /**
     * Accepts a capability when its id and name map to the same enum constant, or when neither
     * maps to one. E.g. the ALWAYS_AVAILABLE number named "ALWAYS_AVAILABLE" passes, but that
     * number named "7" fails.
     */
    static boolean isValid(Capability cap) {
        CapabilityEnum enumId = CapabilityEnum.valueOf(cap.getId());
        CapabilityEnum enumName = null;
        try{
            enumName = CapabilityEnum.valueOf(cap.getName());
        }catch(IllegalArgumentException e){

        }
        if(enumId!=null && enumName!=null){
            return enumId.equals(enumName);
        }else if(enumId==null && enumName==null){
            return true;
        }else {
            return false;
        }
    }

	public static boolean isTest() {
		return INSTANCE.test;
	}

}
