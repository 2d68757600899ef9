package com.android.launcher3.tracing;

import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class OverviewComponentObserverProto extends GeneratedMessageLite<OverviewComponentObserverProto, OverviewComponentObserverProto.Builder> implements OverviewComponentObserverProtoOrBuilder {
   private static final OverviewComponentObserverProto DEFAULT_INSTANCE;
   public static final int OVERVIEW_ACTIVITY_RESUMED_FIELD_NUMBER = 2;
   public static final int OVERVIEW_ACTIVITY_STARTED_FIELD_NUMBER = 1;
   private static volatile Parser<OverviewComponentObserverProto> PARSER;
   private int bitField0_;
   private boolean overviewActivityResumed_;
   private boolean overviewActivityStarted_;

   static {
      OverviewComponentObserverProto defaultInstance = new OverviewComponentObserverProto();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(OverviewComponentObserverProto.class, defaultInstance);
   }

   private OverviewComponentObserverProto() {
   }

   private void clearOverviewActivityResumed() {
      this.bitField0_ &= -3;
      this.overviewActivityResumed_ = false;
   }

   private void clearOverviewActivityStarted() {
      this.bitField0_ &= -2;
      this.overviewActivityStarted_ = false;
   }

   public static OverviewComponentObserverProto getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public static void resetOverviewActivityResumed(OverviewComponentObserverProto proto) {
      proto.clearOverviewActivityResumed();
   }

   public static void resetOverviewActivityStarted(OverviewComponentObserverProto proto) {
      proto.clearOverviewActivityStarted();
   }

   public static void assignOverviewActivityResumed(OverviewComponentObserverProto proto, boolean value) {
      proto.setOverviewActivityResumed(value);
   }

   public static void assignOverviewActivityStarted(OverviewComponentObserverProto proto, boolean value) {
      proto.setOverviewActivityStarted(value);
   }

   public static OverviewComponentObserverProto getDefaultInstanceForBuilder() {
      return DEFAULT_INSTANCE;
   }

   public static OverviewComponentObserverProto.Builder newBuilder() {
      return (OverviewComponentObserverProto.Builder)DEFAULT_INSTANCE.createBuilder();
   }

   public static OverviewComponentObserverProto.Builder newBuilder(OverviewComponentObserverProto proto) {
      return (OverviewComponentObserverProto.Builder)DEFAULT_INSTANCE.createBuilder(proto);
   }

   public static OverviewComponentObserverProto parseDelimitedFrom(InputStream stream) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, stream);
   }

   public static OverviewComponentObserverProto parseDelimitedFrom(InputStream stream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, stream, extensionRegistry);
   }

   public static OverviewComponentObserverProto parseFrom(ByteBuffer buffer) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
   }

   public static OverviewComponentObserverProto parseFrom(ByteBuffer buffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, extensionRegistry);
   }

   public static OverviewComponentObserverProto parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
   }

   public static OverviewComponentObserverProto parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
   }

   public static OverviewComponentObserverProto parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
   }

   public static OverviewComponentObserverProto parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
   }

   public static OverviewComponentObserverProto parseFrom(InputStream stream) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
   }

   public static OverviewComponentObserverProto parseFrom(InputStream stream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, extensionRegistry);
   }

   public static OverviewComponentObserverProto parseFrom(byte[] bytes) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
   }

   public static OverviewComponentObserverProto parseFrom(byte[] bytes, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionRegistry);
   }

   private void setOverviewActivityResumed(boolean value) {
      this.bitField0_ |= 2;
      this.overviewActivityResumed_ = value;
   }

   private void setOverviewActivityStarted(boolean value) {
      this.bitField0_ |= 1;
      this.overviewActivityStarted_ = value;
   }

   public static Parser<OverviewComponentObserverProto> parser() {
      return DEFAULT_INSTANCE.getParserForType();
   }

   @Override
   public final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
      switch(method) {
      case NEW_MUTABLE_INSTANCE:
         return new OverviewComponentObserverProto();
      case NEW_BUILDER:
         return new OverviewComponentObserverProto.Builder();
      case BUILD_MESSAGE_INFO:
         // Field names are resolved reflectively by the protobuf runtime.
         Object[] objects = new Object[]{"bitField0_", "overviewActivityStarted_", "overviewActivityResumed_"};
         return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u1007\u0000\u0002\u1007\u0001", objects);
      case GET_DEFAULT_INSTANCE:
         return DEFAULT_INSTANCE;
      case GET_PARSER:
         Parser<OverviewComponentObserverProto> parser = PARSER;
         if (parser == null) {
            synchronized(OverviewComponentObserverProto.class) {
               parser = PARSER;
               if (parser == null) {
                  parser = new GeneratedMessageLite.DefaultInstanceBasedParser<OverviewComponentObserverProto>(DEFAULT_INSTANCE);
                  PARSER = parser;
               }
            }
         }

         return parser;
      case GET_MEMOIZED_IS_INITIALIZED:
         return (byte)1;
      default:
         throw null;
      }
   }

   @Override
   public boolean getOverviewActivityResumed() {
      return this.overviewActivityResumed_;
   }

   @Override
   public boolean getOverviewActivityStarted() {
      return this.overviewActivityStarted_;
   }

   @Override
   public boolean hasOverviewActivityResumed() {
      boolean hasValue;
      if ((this.bitField0_ & 2) != 0) {
         hasValue = true;
      } else {
         hasValue = false;
      }

      return hasValue;
   }

   @Override
   public boolean hasOverviewActivityStarted() {
      boolean hasValue;
      if ((this.bitField0_ & 1) != 0) {
         hasValue = true;
      } else {
         hasValue = false;
      }

      return hasValue;
   }

   public static final class Builder extends GeneratedMessageLite.Builder<OverviewComponentObserverProto, OverviewComponentObserverProto.Builder> implements OverviewComponentObserverProtoOrBuilder {
      private Builder() {
         super(OverviewComponentObserverProto.getDefaultInstanceForBuilder());
      }

      public OverviewComponentObserverProto.Builder clearOverviewActivityResumed() {
         this.copyOnWrite();
         OverviewComponentObserverProto.resetOverviewActivityResumed((OverviewComponentObserverProto)this.instance);
         return this;
      }

      public OverviewComponentObserverProto.Builder clearOverviewActivityStarted() {
         this.copyOnWrite();
         OverviewComponentObserverProto.resetOverviewActivityStarted((OverviewComponentObserverProto)this.instance);
         return this;
      }

      @Override
      public boolean getOverviewActivityResumed() {
         return ((OverviewComponentObserverProto)this.instance).getOverviewActivityResumed();
      }

      @Override
      public boolean getOverviewActivityStarted() {
         return ((OverviewComponentObserverProto)this.instance).getOverviewActivityStarted();
      }

      @Override
      public boolean hasOverviewActivityResumed() {
         return ((OverviewComponentObserverProto)this.instance).hasOverviewActivityResumed();
      }

      @Override
      public boolean hasOverviewActivityStarted() {
         return ((OverviewComponentObserverProto)this.instance).hasOverviewActivityStarted();
      }

      public OverviewComponentObserverProto.Builder setOverviewActivityResumed(boolean value) {
         this.copyOnWrite();
         OverviewComponentObserverProto.assignOverviewActivityResumed((OverviewComponentObserverProto)this.instance, value);
         return this;
      }

      public OverviewComponentObserverProto.Builder setOverviewActivityStarted(boolean value) {
         this.copyOnWrite();
         OverviewComponentObserverProto.assignOverviewActivityStarted((OverviewComponentObserverProto)this.instance, value);
         return this;
      }
   }
}
