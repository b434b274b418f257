/*
 * Builds the protobuf file descriptor for the capability schema once, when the class initialises.
 * From it, it derives the descriptor and reflective field accessor table of each of its two
 * message types, which protobuf reflection such as JsonFormat works through. No extensions are
 * declared, so both registerAllExtensions overloads leave the registry unchanged; the
 * full-registry overload only narrows to the lite form.
 */
package org.galdevo.capabilities.protobuf;

public final class CapabilitiesOuterClass {
  private CapabilitiesOuterClass() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_galdevo_capabilities_protobuf_Capability_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_org_galdevo_capabilities_protobuf_Capability_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_galdevo_capabilities_protobuf_Capabilities_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_org_galdevo_capabilities_protobuf_Capabilities_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized schema data that internalBuildGeneratedFileFrom turns into the descriptor. The
    // empty array passed with it means the schema depends on no other files.
    String[] descriptorData = {
      "\n\022capabilities.proto\022!org.galdevo.capabil" +
      "ities.protobuf\"&\n\nCapability\022\n\n\002id\030\001 \002(\005" +
      "\022\014\n\004name\030\002 \002(\t\"S\n\014Capabilities\022C\n\014capabi" +
      "lities\030\001 \003(\0132-.org.galdevo.capabilities.p" +
      "rotobuf.Capability*9\n\016CapabilityEnum\022\024\n\020A" +
      "LWAYS_AVAILABLE\020\000\022\021\n\013UNAVAILABLE\020\300\204=B\002P\001"
    };
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Message types are taken by position, 0 for Capability and 1 for Capabilities, so these
    // indexes must follow the order of the messages in the descriptor data.
    internal_static_org_galdevo_capabilities_protobuf_Capability_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names "Id" and "Name" are matched by reflection to the Capability message's accessor
    // methods, so they must follow that message's field names.
    internal_static_org_galdevo_capabilities_protobuf_Capability_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_org_galdevo_capabilities_protobuf_Capability_descriptor,
        new String[] { "Id", "Name", });
    internal_static_org_galdevo_capabilities_protobuf_Capabilities_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_org_galdevo_capabilities_protobuf_Capabilities_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_org_galdevo_capabilities_protobuf_Capabilities_descriptor,
        new String[] { "Capabilities", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
