/*
 * Static facade over the single shared CapabilityState, so every caller sees one loaded and
 * resolved state. Callers load the defined capabilities first, then resolve a set of ids against
 * them. The id getters turn the state's nullable int arrays into sorted sets that are empty rather
 * than null. Two helpers read a classpath resource into a string and parse JSON into a
 * Capabilities message that can be passed to resolve.
 */
package org.galdevo.capabilities;

import com.google.protobuf.util.JsonFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.galdevo.capabilities.protobuf.Capabilities;
import org.galdevo.capabilities.protobuf.Capability;

public class CapabilitiesUtil {

    public static void reset() {
        CapabilityState.reset();
    }

    public static void loadCapabilities(String capabilities) {
        CapabilityState.loadCapabilities(capabilities);
    }

    /**
     * Collects the message's ids into a set, so repeated entries count once; e.g. ids 3, 1, 3
     * resolve as {1, 3}.
     */
    public static boolean resolve(Capabilities other) {
        Set<Integer> ids = new TreeSet<Integer>();
        for (Capability c : other.getCapabilitiesList()) {
            ids.add(c.getId());
        }
        return CapabilityState.resolve(ids);
    }

    public static Capabilities getDefinedCapabilities() {
        return CapabilityState.getDefinedCapabilities();
    }

    public static boolean isLoaded(){
        return CapabilityState.isLoaded();
    }

    public static boolean isResolved(){
        return CapabilityState.isResolved();
    }

    public static int[] getDefinedCapabilityListIds(){
        return CapabilityState.getDefinedCapabilityListIds();
    }

    public static int[] getResolvedCapabilityListIds(){
        return CapabilityState.getResolvedCapabilityListIds();
    }

    /**
     * The state returns null when nothing is defined, and this turns that into an empty set. The
     * TreeSet also sorts the ids and drops any duplicate that a string such as "4,4" leaves in the
     * defined list.
     */
    public static Set<Integer> getDefinedCapabilityIds(){
        Set<Integer> capIds = new TreeSet<Integer>();
        int[] ids = getDefinedCapabilityListIds();
        if(ids!=null){
            Set<Integer> list = IntStream.of(ids).boxed().collect(Collectors.toSet());
            capIds.addAll(list);
        }
        return capIds;
    }

    public static Set<Integer> getResolvedCapabilityIds(){
        Set<Integer> capIds = new TreeSet<Integer>();
        int[] ids = getResolvedCapabilityListIds();
        if(ids!=null){
            Set<Integer> list = IntStream.of(ids).boxed().collect(Collectors.toSet());
            capIds.addAll(list);
        }
        return capIds;
    }

    public static List<Capability> getResolvedCapabilities(){
        return CapabilityState.getResolvedCapabilityList();
    }

    /**
     * Reads through the system class loader and returns null when the resource is absent. Lines
     * are rejoined with the platform separator, so a trailing line break is lost. An IOException
     * becomes an unchecked RuntimeException that names the path.
     */
    public static String getResourceFileAsString(String path) {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        try (InputStream stream = classLoader.getResourceAsStream(path)) {
            if (stream == null) {
                return null;
            }
            try (InputStreamReader streamReader = new InputStreamReader(stream)) {
                try (BufferedReader reader = new BufferedReader(streamReader)) {
                    return reader.lines().collect(Collectors.joining(System.lineSeparator()));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(
                    String.format("Exception reading resource file %s: %s", path, e.getMessage()));
        }
    }

    public static Capabilities buildCapabilitiesFromJsonString(String jsonInput) {
        Capabilities.Builder builder = Capabilities.newBuilder();
        try {
            // build() sits inside the try, so a message lacking a required id or name fails here
            // too and ends in the same empty result as malformed JSON.
            JsonFormat.parser().merge(jsonInput, builder);
            return builder.build();
        } catch (Exception e) {
            //build empty entity so we don't have to check null of the instance.
            builder.clear();
            return builder.build();
        }
    }

    public static boolean resolve(Set<Integer> capIds){
        return CapabilityState.resolve(capIds);
    }

    public static boolean restore(Set<Integer> capIds){
    	return CapabilityState.restore(capIds);
    }

    public static boolean isTest(){
    	return CapabilityState.isTest();
    }
}
