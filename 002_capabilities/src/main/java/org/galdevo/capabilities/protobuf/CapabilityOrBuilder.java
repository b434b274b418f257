package org.galdevo.capabilities.protobuf;

/**
 * Read view of one Capability. Both fields are required, so building a message that lacks either
 * one fails.
 */
public interface CapabilityOrBuilder extends
    // @@protoc_insertion_point(interface_extends:org.galdevo.capabilities.protobuf.Capability)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>required int32 id = 1;</code>
   */
  boolean hasId();
  /**
   * <code>required int32 id = 1;</code>
   */
  int getId();

  /**
   * <code>required string name = 2;</code>
   */
  boolean hasName();
  /**
   * <code>required string name = 2;</code>
   */
  String getName();
  /**
   * <code>required string name = 2;</code>
   */
  com.google.protobuf.ByteString
      getNameBytes();
}
