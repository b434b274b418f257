package org.galdevo.capabilities.protobuf;

/**
 * Read view shared by the Capabilities message and its builder. Indexes run from 0 to
 * getCapabilitiesCount() minus one.
 */
public interface CapabilitiesOrBuilder extends
    // @@protoc_insertion_point(interface_extends:org.galdevo.capabilities.protobuf.Capabilities)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>repeated .org.galdevo.capabilities.protobuf.Capability capabilities = 1;</code>
   */
  java.util.List<Capability> 
      getCapabilitiesList();
  /**
   * <code>repeated .org.galdevo.capabilities.protobuf.Capability capabilities = 1;</code>
   */
  Capability getCapabilities(int index);
  /**
   * <code>repeated .org.galdevo.capabilities.protobuf.Capability capabilities = 1;</code>
   */
  int getCapabilitiesCount();
  /**
   * <code>repeated .org.galdevo.capabilities.protobuf.Capability capabilities = 1;</code>
   */
  java.util.List<? extends CapabilityOrBuilder> 
      getCapabilitiesOrBuilderList();
  /**
   * <code>repeated .org.galdevo.capabilities.protobuf.Capability capabilities = 1;</code>
   */
  CapabilityOrBuilder getCapabilitiesOrBuilder(
      int index);
}
