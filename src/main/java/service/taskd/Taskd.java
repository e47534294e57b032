/*
 * Defines the protocol buffer types for a task service: a task-type enum, an add-task request with
 * eight required fields, a response with one required name, and a wrapper whose single slot (a
 * oneof) holds either the request or the response. Built messages do not change; their builders
 * collect values and track which fields are present in bit masks, and build() refuses a message
 * whose required fields are missing. Each message's PARSER reads tags in a loop, keeps fields it
 * does not recognize, and on failure attaches the partly read message to the exception. The static
 * initializer at the end builds the file descriptor from embedded data, then binds each message's
 * descriptor and reflection table; getDescriptor and the accessor tables read those fields.
 */
package service.taskd;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

/**
 * Serves only as a container: the nested types are the messages, and the private static fields at
 * the bottom hold the descriptors they share, filled once when this class is initialized.
 */
public final class Taskd {
    /**
     * The private constructor keeps the holder from being instantiated; everything is reached
     * through static members or nested types.
     */
    private Taskd() {}
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
    }
    /**
     * Protobuf enum {@code service.taskd.TaskType}
     */
    public enum TaskType
            implements ProtocolMessageEnum {
        /**
         * <code>JavaClass = 1;</code>
         */
        JavaClass(0, 1),
        /**
         * <code>ShellScript = 2;</code>
         */
        ShellScript(1, 2),
        /**
         * Each constant pairs a position, the first argument, with its number on the wire, the
         * second: JavaClass is position 0 and number 1, ShellScript is position 1 and number 2.
         */
        ;

        /**
         * <code>JavaClass = 1;</code>
         */
        public static final int JavaClass_VALUE = 1;
        /**
         * <code>ShellScript = 2;</code>
         */
        public static final int ShellScript_VALUE = 2;


        /**
         * Returns the wire number, not the position, so writeTo and computeEnumSize emit 1 for
         * JavaClass and 2 for ShellScript.
         */
        public final int getNumber() { return value; }

        /**
         * Maps a wire number back to a constant. Any other number, including 0, yields null rather
         * than an exception; the parsing constructor relies on this to send unknown values to the
         * unknown-field set.
         */
        public static TaskType valueOf(int value) {
            switch (value) {
                case 1: return JavaClass;
                case 2: return ShellScript;
                default: return null;
            }
        }

        /**
         * Exposes the number-to-constant lookup as an EnumLiteMap, for library code that resolves
         * enum values by number without a descriptor.
         */
        public static Internal.EnumLiteMap<TaskType>
        internalGetValueMap() {
            return internalValueMap;
        }
        /**
         * The lookup object behind internalGetValueMap delegates to valueOf(int), so an unknown
         * number maps to null here as well.
         */
        private static Internal.EnumLiteMap<TaskType>
                internalValueMap =
                new Internal.EnumLiteMap<TaskType>() {
                    public TaskType findValueByNumber(int number) {
                        return TaskType.valueOf(number);
                    }
                };

        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            // Indexes the descriptor's value list by position, not by wire number, so the
            // constants must be declared in the same order as the descriptor's values;
            // ShellScript, at position 1, reads the second entry.
            return getDescriptor().getValues().get(index);
        }
        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            // Same descriptor as the static getDescriptor, reachable from an instance through the
            // ProtocolMessageEnum interface.
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            // This enum is enum type 0 of the file descriptor, so the call depends on the outer
            // class's static initializer having built that descriptor.
            return Taskd.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * values() returns a fresh array on every call, so one copy is kept for the index lookups
         * in valueOf(EnumValueDescriptor).
         */
        private static final TaskType[] VALUES = values();

        public static TaskType valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // Rejects a value descriptor that belongs to another enum type, because its index
            // would otherwise select an unrelated constant.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            // The descriptor index equals the position stored in each constant, so index 1 yields
            // ShellScript.
            return VALUES[desc.getIndex()];
        }

        /**
         * index is the position within the descriptor's value list and value is the wire number;
         * the two differ by one for both constants.
         */
        private final int index;
        private final int value;

        private TaskType(int index, int value) {
            this.index = index;
            this.value = value;
        }

        // @@protoc_insertion_point(enum_scope:service.taskd.TaskType)
    }

    /**
     * Protobuf type {@code service.taskd.AddTaskRequest}
     */
    public static final class AddTaskRequest extends
            GeneratedMessage implements
            AddTaskRequestOrBuilder {
        // Use AddTaskRequest.newBuilder() to construct.
        private AddTaskRequest(GeneratedMessage.Builder<?> builder) {
            // Used only by Builder.buildPartial, which assigns every field and the presence mask
            // on the new object right after this constructor returns.
            super(builder);
            // Takes the builder's unknown fields so that values read but not recognized survive
            // into the built message and are written out again.
            this.unknownFields = builder.getUnknownFields();
        }
        /**
         * Only the shared default instance is made this way; its fields stay null until the static
         * block at the end of the class calls initFields.
         */
        private AddTaskRequest(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

        /**
         * The shared empty instance, assigned once in the static block; Builder.mergeFrom compares
         * against it by identity to skip merges that would change nothing.
         */
        private static final AddTaskRequest defaultInstance;
        public static AddTaskRequest getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * Returns the same shared instance as the static getDefaultInstance, for callers that only
         * hold an instance.
         */
        public AddTaskRequest getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Assigned exactly once per object: by the builder constructor, by the default-instance
         * constructor, or in the finally block of the parsing constructor.
         */
        private final UnknownFieldSet unknownFields;
        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }
        /**
         * Reached only through PARSER; it fills the fields directly from the stream, then freezes
         * the unknown fields whether parsing succeeded or not.
         */
        private AddTaskRequest(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Fields start at their defaults, so a field missing from the input reads as an empty
            // string, JavaClass or 0 while its presence bit stays clear.
            initFields();
            int mutable_bitField0_ = 0;
            // Collects every field whose tag has no case below; writeTo emits them again, so data
            // from a newer sender is not lost on a pass through this class.
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // A tag is the field number shifted left by three bits plus the wire type;
                    // readTag returns 0 at the end of input, which ends the loop through case 0.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // The default branch is written before the numbered cases, but Java still
                        // tries every case label first; only tags with no case reach it, and a
                        // false return from parseUnknownField ends the loop.
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 10 is field 1 with wire type 2 (1 << 3 | 2); the priorityType bytes
                        // are stored raw and decoded to a String only when getPriorityType is
                        // first called.
                        case 10: {
                            ByteString bs = input.readBytes();
                            // Bit 0x01 records presence. If tag 10 appears twice, the second value
                            // overwrites the first, so the last occurrence wins.
                            bitField0_ |= 0x00000001;
                            priorityType_ = bs;
                            break;
                        }
                        // Tag 18 is field 2 with wire type 2 (2 << 3 | 2) and carries the command
                        // bytes.
                        case 18: {
                            ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000002;
                            command_ = bs;
                            break;
                        }
                        // Tag 24 is field 3 with varint wire type 0 (3 << 3 | 0), the task type
                        // number.
                        case 24: {
                            int rawValue = input.readEnum();
                            TaskType value = TaskType.valueOf(rawValue);
                            // A number other than 1 or 2, such as 5, yields null. The raw number
                            // is kept as unknown varint field 3 so it is written back out, while
                            // bit 0x04 stays clear and isInitialized reports false.
                            if (value == null) {
                                unknownFields.mergeVarintField(3, rawValue);
                            } else {
                                bitField0_ |= 0x00000004;
                                taskType_ = value;
                            }
                            break;
                        }
                        // Tag 34 is field 4 with wire type 2 (4 << 3 | 2), the deltaType bytes.
                        case 34: {
                            ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000008;
                            deltaType_ = bs;
                            break;
                        }
                        // Tag 42 is field 5 with wire type 2 (5 << 3 | 2), the jobId bytes.
                        case 42: {
                            ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000010;
                            jobId_ = bs;
                            break;
                        }
                        // Tag 50 is field 6 with wire type 2 (6 << 3 | 2), the subJobId bytes.
                        case 50: {
                            ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000020;
                            subJobId_ = bs;
                            break;
                        }
                        // Tag 58 is field 7 with wire type 2 (7 << 3 | 2), the jobInfo bytes.
                        case 58: {
                            ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000040;
                            jobInfo_ = bs;
                            break;
                        }
                        // Tag 64 is field 8 with varint wire type 0 (8 << 3 | 0). readInt32 keeps
                        // the low 32 bits, so a negative priority, sent as a ten-byte varint,
                        // comes back as the same negative int.
                        case 64: {
                            bitField0_ |= 0x00000080;
                            relPriority_ = input.readInt32();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches this partly filled object to the exception so that Builder.mergeFrom
                // can still merge the fields read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Other I/O errors are rewrapped, so callers see one exception type that also
                // carries the partial message.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so even a partial message handed out through the
                // exception has a non-null unknown-field set.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Returns the descriptor that the outer class's static initializer bound as message
            // type 0.
            return Taskd.internal_static_service_taskd_AddTaskRequest_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The table links descriptor fields to this class's and the builder's accessor methods
            // for reflection. ensureFieldAccessorsInitialized resolves them on the first call and
            // returns the same table afterwards.
            return Taskd.internal_static_service_taskd_AddTaskRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AddTaskRequest.class, Builder.class);
        }

        /**
         * Every parseFrom overload goes through this parser. parsePartialFrom does not check
         * required fields; the library's parseFrom wrappers do, and throw when one is missing.
         */
        public static Parser<AddTaskRequest> PARSER =
                new com.google.protobuf.AbstractParser<AddTaskRequest>() {
                    public AddTaskRequest parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new AddTaskRequest(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<AddTaskRequest> getParserForType() {
            return PARSER;
        }

        /**
         * Presence mask: 0x01 priorityType, 0x02 command, 0x04 taskType, 0x08 deltaType, 0x10
         * jobId, 0x20 subJobId, 0x40 jobInfo, 0x80 relPriority. A field counts as set only when
         * its bit is on, whatever its value.
         */
        private int bitField0_;
        // required string priorityType = 1;
        public static final int PRIORITYTYPE_FIELD_NUMBER = 1;
        /**
         * Holds either a String or the raw ByteString from parsing; the two getters below convert
         * between the forms on demand and store the result back.
         */
        private Object priorityType_;
        /**
         * <code>required string priorityType = 1;</code>
         */
        public boolean hasPriorityType() {
            // Tests presence, not content: a priorityType that was set to an empty string still
            // returns true.
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * <code>required string priorityType = 1;</code>
         */
        public String getPriorityType() {
            // Returns the String directly when it has already been decoded or came from a builder
            // setter.
            Object ref = priorityType_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                // Must be a ByteString here, since these are the only two types ever stored in the
                // field.
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                // Stores the decoded String only when the bytes are valid UTF-8. Invalid bytes are
                // decoded again on every call, and the original bytes stay in place for writing
                // out.
                if (bs.isValidUtf8()) {
                    priorityType_ = s;
                }
                return s;
            }
        }
        /**
         * <code>required string priorityType = 1;</code>
         */
        public ByteString getPriorityTypeBytes() {
            // Encodes a String once and stores the ByteString in its place, so repeated
            // serialization reuses the bytes; the field holds whichever form the last getter
            // produced.
            Object ref = priorityType_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                priorityType_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // required string command = 2;
        public static final int COMMAND_FIELD_NUMBER = 2;
        /**
         * Same String-or-ByteString storage as priorityType_, guarded by bit 0x02.
         */
        private Object command_;
        /**
         * <code>required string command = 2;</code>
         */
        public boolean hasCommand() {
            // True only when command was parsed or set on the builder; an empty string that was
            // set explicitly still counts.
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        /**
         * <code>required string command = 2;</code>
         */
        public String getCommand() {
            // Decodes the command lazily on the first call; later calls return the cached String
            // if the bytes were valid UTF-8.
            Object ref = command_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    command_ = s;
                }
                return s;
            }
        }
        /**
         * <code>required string command = 2;</code>
         */
        public ByteString getCommandBytes() {
            // writeTo and getSerializedSize call this getter, so after one serialization command_
            // holds the encoded bytes.
            Object ref = command_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                command_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // required .service.taskd.TaskType taskType = 3;
        public static final int TASKTYPE_FIELD_NUMBER = 3;
        /**
         * Never null in a built or parsed message: initFields and the builder default it to
         * JavaClass, the builder setter rejects null, and the parser assigns only values it
         * recognizes.
         */
        private TaskType taskType_;
        /**
         * <code>required .service.taskd.TaskType taskType = 3;</code>
         */
        public boolean hasTaskType() {
            // Bit 0x04 stays clear when the input held an unrecognized type number, even though
            // the number is kept among the unknown fields.
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        /**
         * <code>required .service.taskd.TaskType taskType = 3;</code>
         */
        public TaskType getTaskType() {
            // Returns JavaClass when the field is absent, so only hasTaskType distinguishes a real
            // JavaClass from a missing value.
            return taskType_;
        }

        // required string deltaType = 4;
        public static final int DELTATYPE_FIELD_NUMBER = 4;
        /**
         * deltaType uses the same lazy String-or-ByteString storage, guarded by bit 0x08.
         */
        private Object deltaType_;
        /**
         * <code>required string deltaType = 4;</code>
         */
        public boolean hasDeltaType() {
            // Presence of field 4 is bit 0x08.
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        /**
         * <code>required string deltaType = 4;</code>
         */
        public String getDeltaType() {
            // Decoded on first read; the bytes stay raw if they are not valid UTF-8.
            Object ref = deltaType_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    deltaType_ = s;
                }
                return s;
            }
        }
        /**
         * <code>required string deltaType = 4;</code>
         */
        public ByteString getDeltaTypeBytes() {
            // Converts to bytes at most once per String held; a later getDeltaType call may turn
            // the field back into a String.
            Object ref = deltaType_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                deltaType_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // required string jobId = 5;
        public static final int JOBID_FIELD_NUMBER = 5;
        /**
         * jobId uses the same lazy storage, guarded by bit 0x10.
         */
        private Object jobId_;
        /**
         * <code>required string jobId = 5;</code>
         */
        public boolean hasJobId() {
            // Presence of field 5 is bit 0x10.
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }
        /**
         * <code>required string jobId = 5;</code>
         */
        public String getJobId() {
            // Returns an empty string when jobId is absent, so check hasJobId before treating the
            // value as real.
            Object ref = jobId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    jobId_ = s;
                }
                return s;
            }
        }
        /**
         * <code>required string jobId = 5;</code>
         */
        public ByteString getJobIdBytes() {
            // The encoded form replaces the String so that size computation and writing share one
            // byte array.
            Object ref = jobId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                jobId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // required string subJobId = 6;
        public static final int SUBJOBID_FIELD_NUMBER = 6;
        /**
         * subJobId uses the same lazy storage, guarded by bit 0x20.
         */
        private Object subJobId_;
        /**
         * <code>required string subJobId = 6;</code>
         */
        public boolean hasSubJobId() {
            // Presence of field 6 is bit 0x20.
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }
        /**
         * <code>required string subJobId = 6;</code>
         */
        public String getSubJobId() {
            // Same decode-and-cache rule as the other string getters: the String is cached only
            // for valid UTF-8.
            Object ref = subJobId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    subJobId_ = s;
                }
                return s;
            }
        }
        /**
         * <code>required string subJobId = 6;</code>
         */
        public ByteString getSubJobIdBytes() {
            // Encodes and stores the bytes, or returns the stored ByteString as it is.
            Object ref = subJobId_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                subJobId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // required string jobInfo = 7;
        public static final int JOBINFO_FIELD_NUMBER = 7;
        /**
         * jobInfo uses the same lazy storage, guarded by bit 0x40.
         */
        private Object jobInfo_;
        /**
         * <code>required string jobInfo = 7;</code>
         */
        public boolean hasJobInfo() {
            // Presence of field 7 is bit 0x40.
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }
        /**
         * <code>required string jobInfo = 7;</code>
         */
        public String getJobInfo() {
            // Invalid UTF-8 in jobInfo is decoded again on every call, because only valid text is
            // stored back.
            Object ref = jobInfo_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    jobInfo_ = s;
                }
                return s;
            }
        }
        /**
         * <code>required string jobInfo = 7;</code>
         */
        public ByteString getJobInfoBytes() {
            // Stores the bytes after the first conversion, so later serialization does not encode
            // again.
            Object ref = jobInfo_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                jobInfo_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        // required int32 relPriority = 8;
        public static final int RELPRIORITY_FIELD_NUMBER = 8;
        /**
         * A plain int with default 0; presence lives only in bit 0x80.
         */
        private int relPriority_;
        /**
         * <code>required int32 relPriority = 8;</code>
         */
        public boolean hasRelPriority() {
            // Presence of field 8 is bit 0x80; this is the only way to tell an explicit 0 from an
            // absent value.
            return ((bitField0_ & 0x00000080) == 0x00000080);
        }
        /**
         * <code>required int32 relPriority = 8;</code>
         */
        public int getRelPriority() {
            // Returns 0 when the field is absent.
            return relPriority_;
        }

        /**
         * Default values for the parsing constructor and the default instance. They must match the
         * builder's field initializers and clear(), or a cleared builder would build something
         * other than the default.
         */
        private void initFields() {
            priorityType_ = "";
            command_ = "";
            taskType_ = TaskType.JavaClass;
            deltaType_ = "";
            jobId_ = "";
            subJobId_ = "";
            jobInfo_ = "";
            relPriority_ = 0;
        }
        /**
         * Cache of the required-field check: -1 not yet computed, 0 false, 1 true. The cache stays
         * valid because the message does not change after construction.
         */
        private byte memoizedIsInitialized = -1;
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // All eight fields are required; the first missing one fixes the cached answer at 0
            // and stops the check.
            if (!hasPriorityType()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasCommand()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasTaskType()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasDeltaType()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasJobId()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasSubJobId()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasJobInfo()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasRelPriority()) {
                memoizedIsInitialized = 0;
                return false;
            }
            // Reached only when all eight presence bits are set, i.e. bitField0_ is 0xFF.
            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Computes and caches the size first, so a later getSerializedSize call, such as the
            // one that length-prefixes this message inside BaseMessage, returns at once.
            getSerializedSize();
            // Fields go out in field-number order, each only when its bit is set; an unset
            // required field is left out rather than written as its default.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getPriorityTypeBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, getCommandBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                // Writes the wire number (1 or 2), not the constant's position.
                output.writeEnum(3, taskType_.getNumber());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeBytes(4, getDeltaTypeBytes());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeBytes(5, getJobIdBytes());
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeBytes(6, getSubJobIdBytes());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                output.writeBytes(7, getJobInfoBytes());
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                // Written as a signed int32 varint; negative values take ten bytes.
                output.writeInt32(8, relPriority_);
            }
            // Unknown fields go last, including any unrecognized task type number kept during
            // parsing.
            getUnknownFields().writeTo(output);
        }

        /**
         * -1 means not yet computed; a real size is never negative, so the sentinel cannot
         * collide.
         */
        private int memoizedSerializedSize = -1;
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            // Example: priorityType "low" costs 1 tag byte, 1 length byte and 3 data bytes, so 5
            // bytes.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeBytesSize(1, getPriorityTypeBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeBytesSize(2, getCommandBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                // A task type of 1 or 2 costs 1 tag byte plus a 1-byte varint, so 2 bytes.
                size += CodedOutputStream
                        .computeEnumSize(3, taskType_.getNumber());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeBytesSize(4, getDeltaTypeBytes());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                        .computeBytesSize(5, getJobIdBytes());
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += CodedOutputStream
                        .computeBytesSize(6, getSubJobIdBytes());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                size += CodedOutputStream
                        .computeBytesSize(7, getJobInfoBytes());
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                // A relPriority of 5 costs 2 bytes; -1 costs 11, because a negative int32 is
                // sign-extended to a ten-byte varint.
                size += CodedOutputStream
                        .computeInt32Size(8, relPriority_);
            }
            // Unknown fields count toward the total because writeTo emits them too.
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;
        /**
         * Java serialization goes through the replacement object that the superclass supplies,
         * rather than writing this object's fields directly.
         */
        @Override
        protected Object writeReplace()
                throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * The parseFrom overloads all hand off to PARSER; unlike Builder.mergeFrom, they throw
         * when a required field is missing.
         */
        public static AddTaskRequest parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static AddTaskRequest parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Byte-array form of the same parse; an empty array parses to a message with no fields
         * set, which then fails the required-field check.
         */
        public static AddTaskRequest parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static AddTaskRequest parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Reads the stream to its end as a single message.
         */
        public static AddTaskRequest parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static AddTaskRequest parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix, then exactly that many bytes, so several messages can
         * follow one another on one stream.
         */
        public static AddTaskRequest parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static AddTaskRequest parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        /**
         * Parses from an already wrapped coded stream, the form used when this message is nested
         * in another.
         */
        public static AddTaskRequest parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static AddTaskRequest parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * A new builder starts from the defaults with every presence bit clear.
         */
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Copies only the fields set in the prototype, plus its unknown fields, through mergeFrom.
         */
        public static Builder newBuilder(AddTaskRequest prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        /**
         * Editing starts from a copy; the message itself stays unchanged.
         */
        public Builder toBuilder() { return newBuilder(this); }

        /**
         * Used when this message is edited as a nested field of another builder; the parent is
         * told about edits made through the returned builder.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code service.taskd.AddTaskRequest}
         */
        public static final class Builder extends
                GeneratedMessage.Builder<Builder>
                implements AddTaskRequestOrBuilder {
            /**
             * Same descriptor as the message class, so reflection on either sees the same fields.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return Taskd.internal_static_service_taskd_AddTaskRequest_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Shares the message's accessor table, resolved for both the message and the
                // builder class.
                return Taskd.internal_static_service_taskd_AddTaskRequest_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                AddTaskRequest.class, Builder.class);
            }

            // Construct using service.taskd.Taskd.AddTaskRequest.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * The parent, when given, receives change notifications through the onChanged calls in
             * the setters below.
             */
            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (AddTaskRequest.alwaysUseFieldBuilders) {
                }
            }
            /**
             * The only way newBuilder obtains a builder, since both constructors are private.
             */
            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets every field to the value initFields uses and clears its bit; super.clear also
             * drops the unknown fields.
             */
            public Builder clear() {
                super.clear();
                priorityType_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                command_ = "";
                bitField0_ = (bitField0_ & ~0x00000002);
                taskType_ = TaskType.JavaClass;
                bitField0_ = (bitField0_ & ~0x00000004);
                deltaType_ = "";
                bitField0_ = (bitField0_ & ~0x00000008);
                jobId_ = "";
                bitField0_ = (bitField0_ & ~0x00000010);
                subJobId_ = "";
                bitField0_ = (bitField0_ & ~0x00000020);
                jobInfo_ = "";
                bitField0_ = (bitField0_ & ~0x00000040);
                relPriority_ = 0;
                bitField0_ = (bitField0_ & ~0x00000080);
                return this;
            }

            /**
             * Takes a snapshot with buildPartial, which skips the required-field check, and merges
             * it into a fresh builder, so unset fields stay unset in the copy.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return Taskd.internal_static_service_taskd_AddTaskRequest_descriptor;
            }

            public AddTaskRequest getDefaultInstanceForType() {
                return AddTaskRequest.getDefaultInstance();
            }

            /**
             * Throws an uninitialized-message exception when any required field is unset;
             * buildPartial is the path without that check.
             */
            public AddTaskRequest build() {
                AddTaskRequest result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies every value, set or not, but carries over only the bits that are set, so
             * unset fields keep their defaults and read as absent.
             */
            public AddTaskRequest buildPartial() {
                AddTaskRequest result = new AddTaskRequest(this);
                // Example: with only jobId and relPriority set, from_bitField0_ is 0x90 and so is
                // the result's mask.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.priorityType_ = priorityType_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.command_ = command_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.taskType_ = taskType_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.deltaType_ = deltaType_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.jobId_ = jobId_;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.subJobId_ = subJobId_;
                if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                    to_bitField0_ |= 0x00000040;
                }
                result.jobInfo_ = jobInfo_;
                if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                    to_bitField0_ |= 0x00000080;
                }
                result.relPriority_ = relPriority_;
                result.bitField0_ = to_bitField0_;
                // Tells the builder base class that a message was produced, so a later edit again
                // reports a change to any parent.
                onBuilt();
                return result;
            }

            /**
             * A message of the same type takes the typed path; any other message goes through the
             * superclass's merge, which works from descriptors.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof AddTaskRequest) {
                    return mergeFrom((AddTaskRequest)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(AddTaskRequest other) {
                // Identity check against the shared default instance: it has no fields set, so
                // merging it would change nothing.
                if (other == AddTaskRequest.getDefaultInstance()) return this;
                // A field set in other overwrites this builder's value; a field unset in other
                // leaves it alone. Example: this builder has jobId "a" and other sets only command
                // "b", so the result keeps jobId "a" and takes command "b".
                if (other.hasPriorityType()) {
                    bitField0_ |= 0x00000001;
                    // The stored reference is copied as it is, String or ByteString, without
                    // decoding.
                    priorityType_ = other.priorityType_;
                    onChanged();
                }
                if (other.hasCommand()) {
                    bitField0_ |= 0x00000002;
                    command_ = other.command_;
                    onChanged();
                }
                if (other.hasTaskType()) {
                    // taskType and relPriority go through their setters, which set the bit and
                    // call onChanged themselves.
                    setTaskType(other.getTaskType());
                }
                if (other.hasDeltaType()) {
                    bitField0_ |= 0x00000008;
                    deltaType_ = other.deltaType_;
                    onChanged();
                }
                if (other.hasJobId()) {
                    bitField0_ |= 0x00000010;
                    jobId_ = other.jobId_;
                    onChanged();
                }
                if (other.hasSubJobId()) {
                    bitField0_ |= 0x00000020;
                    subJobId_ = other.subJobId_;
                    onChanged();
                }
                if (other.hasJobInfo()) {
                    bitField0_ |= 0x00000040;
                    jobInfo_ = other.jobInfo_;
                    onChanged();
                }
                if (other.hasRelPriority()) {
                    setRelPriority(other.getRelPriority());
                }
                // Unknown fields are merged with this builder's own rather than replacing them.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed on every call because the builder can still change; it checks the same
             * eight fields as the message.
             */
            public final boolean isInitialized() {
                if (!hasPriorityType()) {

                    return false;
                }
                if (!hasCommand()) {

                    return false;
                }
                if (!hasTaskType()) {

                    return false;
                }
                if (!hasDeltaType()) {

                    return false;
                }
                if (!hasJobId()) {

                    return false;
                }
                if (!hasSubJobId()) {

                    return false;
                }
                if (!hasJobInfo()) {

                    return false;
                }
                if (!hasRelPriority()) {

                    return false;
                }
                return true;
            }

            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                // Starts as null so the finally block can tell whether anything was parsed.
                AddTaskRequest parsedMessage = null;
                try {
                    // parsePartialFrom does not check required fields, so input missing some of
                    // them still merges into the builder.
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On a parse error the partly read message comes from the exception, is merged
                    // in the finally block, and then the exception propagates; fields read before
                    // the error are kept.
                    parsedMessage = (AddTaskRequest) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            /**
             * Builder-side presence mask with the same bit layout as the message's, 0x01 through
             * 0x80.
             */
            private int bitField0_;

            // required string priorityType = 1;
            private Object priorityType_ = "";
            /**
             * <code>required string priorityType = 1;</code>
             */
            public boolean hasPriorityType() {
                // True once setPriorityType, setPriorityTypeBytes or a merge has set the field,
                // until clearPriorityType or clear().
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }
            /**
             * <code>required string priorityType = 1;</code>
             */
            public String getPriorityType() {
                // Same lazy decoding as the message getter, with the branches in the other order.
                Object ref = priorityType_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        priorityType_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>required string priorityType = 1;</code>
             */
            public ByteString getPriorityTypeBytes() {
                // Returns the stored bytes, or encodes the String and keeps the bytes in its
                // place.
                Object ref = priorityType_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    priorityType_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>required string priorityType = 1;</code>
             */
            public Builder setPriorityType(
                    String value) {
                // Null is rejected up front so the field never holds null, which the casts in both
                // getters rely on.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                priorityType_ = value;
                onChanged();
                return this;
            }
            /**
             * <code>required string priorityType = 1;</code>
             */
            public Builder clearPriorityType() {
                // Turns the bit off and restores the default instance's value, an empty string.
                bitField0_ = (bitField0_ & ~0x00000001);
                priorityType_ = getDefaultInstance().getPriorityType();
                onChanged();
                return this;
            }
            /**
             * <code>required string priorityType = 1;</code>
             */
            public Builder setPriorityTypeBytes(
                    ByteString value) {
                // Stores the bytes without checking them; invalid UTF-8 shows up only when read as
                // a String, and then is not stored back.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                priorityType_ = value;
                onChanged();
                return this;
            }

            // required string command = 2;
            private Object command_ = "";
            /**
             * <code>required string command = 2;</code>
             */
            public boolean hasCommand() {
                // Bit 0x02 of the builder's mask.
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }
            /**
             * <code>required string command = 2;</code>
             */
            public String getCommand() {
                // Decodes the bytes and keeps the String only if they were valid UTF-8.
                Object ref = command_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        command_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>required string command = 2;</code>
             */
            public ByteString getCommandBytes() {
                Object ref = command_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    command_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>required string command = 2;</code>
             */
            public Builder setCommand(
                    String value) {
                // A null command throws before the bit is set, so the builder's state is left
                // unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                command_ = value;
                onChanged();
                return this;
            }
            /**
             * <code>required string command = 2;</code>
             */
            public Builder clearCommand() {
                // Clears bit 0x02 and restores the empty default.
                bitField0_ = (bitField0_ & ~0x00000002);
                command_ = getDefaultInstance().getCommand();
                onChanged();
                return this;
            }
            /**
             * <code>required string command = 2;</code>
             */
            public Builder setCommandBytes(
                    ByteString value) {
                // Raw bytes are accepted as they are; build() does not check them for valid UTF-8.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                command_ = value;
                onChanged();
                return this;
            }

            // required .service.taskd.TaskType taskType = 3;
            private TaskType taskType_ = TaskType.JavaClass;
            /**
             * <code>required .service.taskd.TaskType taskType = 3;</code>
             */
            public boolean hasTaskType() {
                // Bit 0x04 of the builder's mask.
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }
            /**
             * <code>required .service.taskd.TaskType taskType = 3;</code>
             */
            public TaskType getTaskType() {
                // Returns JavaClass while the field is unset, the same as the builder's field
                // initializer.
                return taskType_;
            }
            /**
             * <code>required .service.taskd.TaskType taskType = 3;</code>
             */
            public Builder setTaskType(TaskType value) {
                // Null is rejected, so getTaskType never returns null and writeTo can call
                // getNumber without a check.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                taskType_ = value;
                onChanged();
                return this;
            }
            /**
             * <code>required .service.taskd.TaskType taskType = 3;</code>
             */
            public Builder clearTaskType() {
                // Turns bit 0x04 off and puts back JavaClass, matching initFields and clear().
                bitField0_ = (bitField0_ & ~0x00000004);
                taskType_ = TaskType.JavaClass;
                onChanged();
                return this;
            }

            // required string deltaType = 4;
            private Object deltaType_ = "";
            /**
             * <code>required string deltaType = 4;</code>
             */
            public boolean hasDeltaType() {
                // Bit 0x08 of the builder's mask.
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }
            /**
             * <code>required string deltaType = 4;</code>
             */
            public String getDeltaType() {
                // Lazy decoding, as for the other string fields.
                Object ref = deltaType_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        deltaType_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>required string deltaType = 4;</code>
             */
            public ByteString getDeltaTypeBytes() {
                Object ref = deltaType_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    deltaType_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>required string deltaType = 4;</code>
             */
            public Builder setDeltaType(
                    String value) {
                // A null deltaType throws before any state changes.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                deltaType_ = value;
                onChanged();
                return this;
            }
            /**
             * <code>required string deltaType = 4;</code>
             */
            public Builder clearDeltaType() {
                // Clears bit 0x08 and restores the default instance's empty value.
                bitField0_ = (bitField0_ & ~0x00000008);
                deltaType_ = getDefaultInstance().getDeltaType();
                onChanged();
                return this;
            }
            /**
             * <code>required string deltaType = 4;</code>
             */
            public Builder setDeltaTypeBytes(
                    ByteString value) {
                // Stores raw bytes under bit 0x08 without checking the encoding.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                deltaType_ = value;
                onChanged();
                return this;
            }

            // required string jobId = 5;
            private Object jobId_ = "";
            /**
             * <code>required string jobId = 5;</code>
             */
            public boolean hasJobId() {
                // Bit 0x10 of the builder's mask.
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }
            /**
             * <code>required string jobId = 5;</code>
             */
            public String getJobId() {
                // Lazy decoding, as for the other string fields.
                Object ref = jobId_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        jobId_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>required string jobId = 5;</code>
             */
            public ByteString getJobIdBytes() {
                Object ref = jobId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    jobId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>required string jobId = 5;</code>
             */
            public Builder setJobId(
                    String value) {
                // A null jobId throws before any state changes.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                jobId_ = value;
                onChanged();
                return this;
            }
            /**
             * <code>required string jobId = 5;</code>
             */
            public Builder clearJobId() {
                // Clears bit 0x10 and restores the empty default.
                bitField0_ = (bitField0_ & ~0x00000010);
                jobId_ = getDefaultInstance().getJobId();
                onChanged();
                return this;
            }
            /**
             * <code>required string jobId = 5;</code>
             */
            public Builder setJobIdBytes(
                    ByteString value) {
                // Stores raw bytes under bit 0x10 without checking the encoding.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                jobId_ = value;
                onChanged();
                return this;
            }

            // required string subJobId = 6;
            private Object subJobId_ = "";
            /**
             * <code>required string subJobId = 6;</code>
             */
            public boolean hasSubJobId() {
                // Bit 0x20 of the builder's mask.
                return ((bitField0_ & 0x00000020) == 0x00000020);
            }
            /**
             * <code>required string subJobId = 6;</code>
             */
            public String getSubJobId() {
                // Lazy decoding, as for the other string fields.
                Object ref = subJobId_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        subJobId_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>required string subJobId = 6;</code>
             */
            public ByteString getSubJobIdBytes() {
                Object ref = subJobId_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    subJobId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>required string subJobId = 6;</code>
             */
            public Builder setSubJobId(
                    String value) {
                // A null subJobId throws before any state changes.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                subJobId_ = value;
                onChanged();
                return this;
            }
            /**
             * <code>required string subJobId = 6;</code>
             */
            public Builder clearSubJobId() {
                // Clears bit 0x20 and restores the empty default.
                bitField0_ = (bitField0_ & ~0x00000020);
                subJobId_ = getDefaultInstance().getSubJobId();
                onChanged();
                return this;
            }
            /**
             * <code>required string subJobId = 6;</code>
             */
            public Builder setSubJobIdBytes(
                    ByteString value) {
                // Stores raw bytes under bit 0x20 without checking the encoding.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                subJobId_ = value;
                onChanged();
                return this;
            }

            // required string jobInfo = 7;
            private Object jobInfo_ = "";
            /**
             * <code>required string jobInfo = 7;</code>
             */
            public boolean hasJobInfo() {
                // Bit 0x40 of the builder's mask.
                return ((bitField0_ & 0x00000040) == 0x00000040);
            }
            /**
             * <code>required string jobInfo = 7;</code>
             */
            public String getJobInfo() {
                // Lazy decoding, as for the other string fields.
                Object ref = jobInfo_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        jobInfo_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>required string jobInfo = 7;</code>
             */
            public ByteString getJobInfoBytes() {
                Object ref = jobInfo_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    jobInfo_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>required string jobInfo = 7;</code>
             */
            public Builder setJobInfo(
                    String value) {
                // A null jobInfo throws before any state changes.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000040;
                jobInfo_ = value;
                onChanged();
                return this;
            }
            /**
             * <code>required string jobInfo = 7;</code>
             */
            public Builder clearJobInfo() {
                // Clears bit 0x40 and restores the empty default.
                bitField0_ = (bitField0_ & ~0x00000040);
                jobInfo_ = getDefaultInstance().getJobInfo();
                onChanged();
                return this;
            }
            /**
             * <code>required string jobInfo = 7;</code>
             */
            public Builder setJobInfoBytes(
                    ByteString value) {
                // Stores raw bytes under bit 0x40 without checking the encoding.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000040;
                jobInfo_ = value;
                onChanged();
                return this;
            }

            // required int32 relPriority = 8;
            private int relPriority_ ;
            /**
             * <code>required int32 relPriority = 8;</code>
             */
            public boolean hasRelPriority() {
                // Bit 0x80 of the builder's mask; it is the only sign that an explicit 0 was set.
                return ((bitField0_ & 0x00000080) == 0x00000080);
            }
            /**
             * <code>required int32 relPriority = 8;</code>
             */
            public int getRelPriority() {
                return relPriority_;
            }
            /**
             * <code>required int32 relPriority = 8;</code>
             */
            public Builder setRelPriority(int value) {
                // Any int is accepted, including 0 and negative values; setting the bit makes an
                // explicit 0 count as present, so build() then succeeds for this field.
                bitField0_ |= 0x00000080;
                relPriority_ = value;
                onChanged();
                return this;
            }
            /**
             * <code>required int32 relPriority = 8;</code>
             */
            public Builder clearRelPriority() {
                // Turns bit 0x80 off and resets the value to 0.
                bitField0_ = (bitField0_ & ~0x00000080);
                relPriority_ = 0;
                onChanged();
                return this;
            }

            // @@protoc_insertion_point(builder_scope:service.taskd.AddTaskRequest)
        }

        static {
            // Builds the shared empty instance through the no-init constructor, whose fields are
            // null at this point.
            defaultInstance = new AddTaskRequest(true);
            // Fills the defaults so that getters on the default instance return empty strings,
            // JavaClass and 0 rather than null.
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:service.taskd.AddTaskRequest)
    }

    /**
     * Read-only view shared by the message and its builder, so code can inspect a request without
     * first building it; the has methods report presence and the getters return defaults when a
     * field is absent.
     */
    public interface AddTaskRequestOrBuilder
            extends MessageOrBuilder {

        // required string priorityType = 1;
        /**
         * <code>required string priorityType = 1;</code>
         */
        boolean hasPriorityType();
        /**
         * <code>required string priorityType = 1;</code>
         */
        String getPriorityType();
        /**
         * <code>required string priorityType = 1;</code>
         */
        ByteString
        getPriorityTypeBytes();

        // required string command = 2;
        /**
         * <code>required string command = 2;</code>
         */
        boolean hasCommand();
        /**
         * <code>required string command = 2;</code>
         */
        String getCommand();
        /**
         * <code>required string command = 2;</code>
         */
        ByteString
        getCommandBytes();

        // required .service.taskd.TaskType taskType = 3;
        /**
         * <code>required .service.taskd.TaskType taskType = 3;</code>
         */
        boolean hasTaskType();
        /**
         * <code>required .service.taskd.TaskType taskType = 3;</code>
         */
        TaskType getTaskType();

        // required string deltaType = 4;
        /**
         * <code>required string deltaType = 4;</code>
         */
        boolean hasDeltaType();
        /**
         * <code>required string deltaType = 4;</code>
         */
        String getDeltaType();
        /**
         * <code>required string deltaType = 4;</code>
         */
        ByteString
        getDeltaTypeBytes();

        // required string jobId = 5;
        /**
         * <code>required string jobId = 5;</code>
         */
        boolean hasJobId();
        /**
         * <code>required string jobId = 5;</code>
         */
        String getJobId();
        /**
         * <code>required string jobId = 5;</code>
         */
        ByteString
        getJobIdBytes();

        // required string subJobId = 6;
        /**
         * <code>required string subJobId = 6;</code>
         */
        boolean hasSubJobId();
        /**
         * <code>required string subJobId = 6;</code>
         */
        String getSubJobId();
        /**
         * <code>required string subJobId = 6;</code>
         */
        ByteString
        getSubJobIdBytes();

        // required string jobInfo = 7;
        /**
         * <code>required string jobInfo = 7;</code>
         */
        boolean hasJobInfo();
        /**
         * <code>required string jobInfo = 7;</code>
         */
        String getJobInfo();
        /**
         * <code>required string jobInfo = 7;</code>
         */
        ByteString
        getJobInfoBytes();

        // required int32 relPriority = 8;
        /**
         * <code>required int32 relPriority = 8;</code>
         */
        boolean hasRelPriority();
        /**
         * <code>required int32 relPriority = 8;</code>
         */
        int getRelPriority();
    }
    /**
     * Protobuf type {@code service.taskd.AddTaskResponse}
     */
    public static final class AddTaskResponse extends
            GeneratedMessage implements
            AddTaskResponseOrBuilder {
        // Use AddTaskResponse.newBuilder() to construct.
        private AddTaskResponse(GeneratedMessage.Builder<?> builder) {
            // Used by Builder.buildPartial, which assigns taskName_ and the presence mask right
            // after this returns.
            super(builder);
            // Carries the builder's unknown fields into the built response.
            this.unknownFields = builder.getUnknownFields();
        }
        /**
         * Only the shared default instance uses this; taskName_ stays null until initFields runs
         * in the static block.
         */
        private AddTaskResponse(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

        /**
         * Shared empty response; Builder.mergeFrom and BaseMessage's merge logic compare against
         * it by identity.
         */
        private static final AddTaskResponse defaultInstance;
        public static AddTaskResponse getDefaultInstance() {
            return defaultInstance;
        }

        public AddTaskResponse getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Assigned once per object, in one of the three constructors.
         */
        private final UnknownFieldSet unknownFields;
        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }
        /**
         * Reached only through PARSER; it reads taskName and keeps every other field as unknown.
         */
        private AddTaskResponse(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // taskName starts as an empty string with its bit clear, so a response without field 1
            // fails isInitialized.
            initFields();
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of input, which ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tags with no case below are stored as unknown fields; a false return
                        // ends the loop.
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), the task name bytes; a
                        // repeated tag overwrites the earlier value.
                        case 10: {
                            ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000001;
                            taskName_ = bs;
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partly read response travels with the exception so Builder.mergeFrom can
                // keep what was read.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Other I/O errors are rewrapped into the parser's one exception type.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and failure alike, so the unknown-field set is never left null.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            // The response is message type 1 of the file descriptor, bound by the outer static
            // initializer.
            return Taskd.internal_static_service_taskd_AddTaskResponse_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Resolves the reflective accessors for the response and its builder on the first
            // call.
            return Taskd.internal_static_service_taskd_AddTaskResponse_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AddTaskResponse.class, Builder.class);
        }

        /**
         * Every parseFrom overload of the response uses this parser; the required taskName is
         * checked by the parseFrom wrappers, not by parsePartialFrom.
         */
        public static Parser<AddTaskResponse> PARSER =
                new com.google.protobuf.AbstractParser<AddTaskResponse>() {
                    public AddTaskResponse parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new AddTaskResponse(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<AddTaskResponse> getParserForType() {
            return PARSER;
        }

        /**
         * Presence mask with one bit, 0x01, for taskName.
         */
        private int bitField0_;
        // required string taskName = 1;
        public static final int TASKNAME_FIELD_NUMBER = 1;
        /**
         * Holds a String or the raw ByteString, converted on demand by the getters below.
         */
        private Object taskName_;
        /**
         * <code>required string taskName = 1;</code>
         */
        public boolean hasTaskName() {
            // Presence of field 1; an explicitly set empty name still counts.
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * <code>required string taskName = 1;</code>
         */
        public String getTaskName() {
            // Returns an empty string when the name is absent; check hasTaskName first.
            Object ref = taskName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                // The String is stored back only for valid UTF-8, so invalid bytes are decoded
                // again on each call.
                if (bs.isValidUtf8()) {
                    taskName_ = s;
                }
                return s;
            }
        }
        /**
         * <code>required string taskName = 1;</code>
         */
        public ByteString getTaskNameBytes() {
            // Encodes once and stores the bytes, which writeTo and getSerializedSize then reuse.
            Object ref = taskName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                taskName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * The only default is the empty name; it must match the builder's initializer.
         */
        private void initFields() {
            taskName_ = "";
        }
        /**
         * -1 not computed, 0 false, 1 true; safe to cache because the response does not change.
         */
        private byte memoizedIsInitialized = -1;
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // taskName is the single required field, so its bit alone decides the answer.
            if (!hasTaskName()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Computes and caches the size first so that a length prefix computed later is served
            // from the cache.
            getSerializedSize();
            // The name is written only when set; an unset name is left out, not written as an
            // empty string.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getTaskNameBytes());
            }
            // Unknown fields follow the name so that unrecognized data is sent on unchanged.
            getUnknownFields().writeTo(output);
        }

        /**
         * -1 means not yet computed.
         */
        private int memoizedSerializedSize = -1;
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            // Example: taskName "t1" costs 1 tag byte, 1 length byte and 2 data bytes, so 4 bytes.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeBytesSize(1, getTaskNameBytes());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;
        /**
         * Java serialization goes through the superclass's replacement object.
         */
        @Override
        protected Object writeReplace()
                throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * The parseFrom overloads hand off to PARSER and reject a response without taskName.
         */
        public static AddTaskResponse parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static AddTaskResponse parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static AddTaskResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static AddTaskResponse parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static AddTaskResponse parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static AddTaskResponse parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix, then that many bytes, so responses can be sent one after
         * another on one stream.
         */
        public static AddTaskResponse parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static AddTaskResponse parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static AddTaskResponse parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static AddTaskResponse parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * A new builder has no name set and would fail build() until setTaskName is called.
         */
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Copies the prototype's name only if it is set, plus its unknown fields.
         */
        public static Builder newBuilder(AddTaskResponse prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }

        /**
         * For editing the response as a nested field; the parent builder is told of changes.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code service.taskd.AddTaskResponse}
         */
        public static final class Builder extends
                GeneratedMessage.Builder<Builder>
                implements AddTaskResponseOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return Taskd.internal_static_service_taskd_AddTaskResponse_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return Taskd.internal_static_service_taskd_AddTaskResponse_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                AddTaskResponse.class, Builder.class);
            }

            // Construct using service.taskd.Taskd.AddTaskResponse.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * A parent, when given, receives the onChanged notifications of the setters below.
             */
            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (AddTaskResponse.alwaysUseFieldBuilders) {
                }
            }
            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets the name to empty, clears its bit and drops the unknown fields through
             * super.clear.
             */
            public Builder clear() {
                super.clear();
                taskName_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }

            /**
             * Snapshot through buildPartial, so cloning works even while the name is unset.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return Taskd.internal_static_service_taskd_AddTaskResponse_descriptor;
            }

            public AddTaskResponse getDefaultInstanceForType() {
                return AddTaskResponse.getDefaultInstance();
            }

            /**
             * Throws if taskName is unset; buildPartial is the path without that check.
             */
            public AddTaskResponse build() {
                AddTaskResponse result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the name as it is; the bit is carried over only when set.
             */
            public AddTaskResponse buildPartial() {
                AddTaskResponse result = new AddTaskResponse(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.taskName_ = taskName_;
                result.bitField0_ = to_bitField0_;
                // Marks that a message was produced, so a later edit again reports a change to any
                // parent.
                onBuilt();
                return result;
            }

            /**
             * A response takes the typed merge; any other message goes through the
             * descriptor-based merge in the superclass.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof AddTaskResponse) {
                    return mergeFrom((AddTaskResponse)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(AddTaskResponse other) {
                // Merging the shared empty response would change nothing, so it returns at once.
                if (other == AddTaskResponse.getDefaultInstance()) return this;
                // A name set in other replaces this builder's name; an unset name leaves it alone.
                if (other.hasTaskName()) {
                    bitField0_ |= 0x00000001;
                    taskName_ = other.taskName_;
                    onChanged();
                }
                // Unknown fields accumulate instead of being replaced.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed on every call, as the builder may still change.
             */
            public final boolean isInitialized() {
                if (!hasTaskName()) {

                    return false;
                }
                return true;
            }

            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                AddTaskResponse parsedMessage = null;
                try {
                    // Partial parse, so a stream without a name still merges.
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On failure, what was read is merged in the finally block before the
                    // exception propagates.
                    parsedMessage = (AddTaskResponse) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            /**
             * Builder-side mask with the same single bit, 0x01.
             */
            private int bitField0_;

            // required string taskName = 1;
            private Object taskName_ = "";
            /**
             * <code>required string taskName = 1;</code>
             */
            public boolean hasTaskName() {
                // True after setTaskName, setTaskNameBytes or a merge that carried a name.
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }
            /**
             * <code>required string taskName = 1;</code>
             */
            public String getTaskName() {
                // Decodes lazily and stores the String only for valid UTF-8.
                Object ref = taskName_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        taskName_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>required string taskName = 1;</code>
             */
            public ByteString getTaskNameBytes() {
                // Encodes the String once and keeps the bytes.
                Object ref = taskName_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8((String) ref);
                    taskName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }
            /**
             * <code>required string taskName = 1;</code>
             */
            public Builder setTaskName(
                    String value) {
                // A null name throws before the bit is set.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                taskName_ = value;
                onChanged();
                return this;
            }
            /**
             * <code>required string taskName = 1;</code>
             */
            public Builder clearTaskName() {
                // Clears the bit and restores the default instance's empty name.
                bitField0_ = (bitField0_ & ~0x00000001);
                taskName_ = getDefaultInstance().getTaskName();
                onChanged();
                return this;
            }
            /**
             * <code>required string taskName = 1;</code>
             */
            public Builder setTaskNameBytes(
                    ByteString value) {
                // Raw bytes are stored without an encoding check.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                taskName_ = value;
                onChanged();
                return this;
            }

            // @@protoc_insertion_point(builder_scope:service.taskd.AddTaskResponse)
        }

        static {
            // Builds the shared empty response through the no-init constructor.
            defaultInstance = new AddTaskResponse(true);
            // Fills the empty-string default so getTaskName on the default instance does not
            // return null.
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:service.taskd.AddTaskResponse)
    }

    /**
     * Read-only view of the response shared by the message and its builder.
     */
    public interface AddTaskResponseOrBuilder
            extends MessageOrBuilder {

        // required string taskName = 1;
        /**
         * <code>required string taskName = 1;</code>
         */
        boolean hasTaskName();
        /**
         * <code>required string taskName = 1;</code>
         */
        String getTaskName();
        /**
         * <code>required string taskName = 1;</code>
         */
        ByteString
        getTaskNameBytes();
    }
    /**
     * Protobuf type {@code service.taskd.BaseMessage}
     */
    public static final class BaseMessage extends
            GeneratedMessage implements
            BaseMessageOrBuilder {
        // Use BaseMessage.newBuilder() to construct.
        private BaseMessage(GeneratedMessage.Builder<?> builder) {
            // Used by Builder.buildPartial, which assigns the active member and its case number
            // right after this returns.
            super(builder);
            // Carries the builder's unknown fields into the built wrapper.
            this.unknownFields = builder.getUnknownFields();
        }
        /**
         * Only the shared default instance uses this; its case number stays 0, meaning nothing is
         * set.
         */
        private BaseMessage(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

        /**
         * Shared empty wrapper; Builder.mergeFrom compares against it by identity.
         */
        private static final BaseMessage defaultInstance;
        public static BaseMessage getDefaultInstance() {
            return defaultInstance;
        }

        public BaseMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Assigned once per object, in one of the three constructors.
         */
        private final UnknownFieldSet unknownFields;
        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }
        /**
         * Reached only through PARSER; it reads at most one active member, merging repeated
         * occurrences of the same member.
         */
        private BaseMessage(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Nothing to default here: the member slot starts empty with case number 0.
            initFields();
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 at the end of input, which ends the loop.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Tags other than 10 and 18 become unknown fields; a false return ends the
                        // loop.
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-prefixed
                        // AddTaskRequest.
                        case 10: {
                            AddTaskRequest.Builder subBuilder = null;
                            // If a request is already the active member, it is turned into a
                            // builder so the new occurrence merges into it instead of replacing
                            // it.
                            if (theMessageCase_ == 1) {
                                subBuilder = ((AddTaskRequest) theMessage_).toBuilder();
                            }
                            // readMessage reads the length prefix and parses the nested bytes with
                            // AddTaskRequest.PARSER, without checking the nested required fields.
                            theMessage_ =
                                    input.readMessage(AddTaskRequest.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                // Example: a first request sets jobId "a" and a second sets only
                                // command "b"; after merging, the request has both, and later
                                // values win where the two overlap.
                                subBuilder.mergeFrom((AddTaskRequest) theMessage_);
                                theMessage_ = subBuilder.buildPartial();
                            }
                            // Selecting case 1 drops any response read earlier; with tags 18 then
                            // 10, only the request remains.
                            theMessageCase_ = 1;
                            break;
                        }
                        // Tag 18 is field 2 with wire type 2 (2 << 3 | 2), a length-prefixed
                        // AddTaskResponse.
                        case 18: {
                            AddTaskResponse.Builder subBuilder = null;
                            // A second response merges into the first; a request read earlier is
                            // replaced.
                            if (theMessageCase_ == 2) {
                                subBuilder = ((AddTaskResponse) theMessage_).toBuilder();
                            }
                            theMessage_ =
                                    input.readMessage(AddTaskResponse.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom((AddTaskResponse) theMessage_);
                                theMessage_ = subBuilder.buildPartial();
                            }
                            // Selecting case 2 makes the response the active member; theMessage_
                            // now holds an AddTaskResponse.
                            theMessageCase_ = 2;
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partly read wrapper travels with the exception, including any member that
                // was fully read.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Other I/O errors are rewrapped into the parser's one exception type.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and failure alike, so the unknown-field set is never left null.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            // The wrapper is message type 2 of the file descriptor.
            return Taskd.internal_static_service_taskd_BaseMessage_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // The table names both members and the oneof itself, so reflection can read the active
            // case.
            return Taskd.internal_static_service_taskd_BaseMessage_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            BaseMessage.class, Builder.class);
        }

        /**
         * All parseFrom overloads of the wrapper use this parser; the parseFrom wrappers then
         * check the required fields of whichever member is active.
         */
        public static Parser<BaseMessage> PARSER =
                new com.google.protobuf.AbstractParser<BaseMessage>() {
                    public BaseMessage parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new BaseMessage(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<BaseMessage> getParserForType() {
            return PARSER;
        }

        private int bitField0_;
        /**
         * 0 means no member, 1 a request and 2 a response; theMessage_ holds the member object,
         * and every accessor casts it according to this number.
         */
        private int theMessageCase_ = 0;
        private Object theMessage_;
        /**
         * Names the three states of the member slot; each carries the same number that
         * theMessageCase_ stores.
         */
        public enum TheMessageCase
                implements com.google.protobuf.Internal.EnumLite {
            ADDTASKREQUEST(1),
            ADDTASKRESPONSE(2),
            THEMESSAGE_NOT_SET(0);
            private int value = 0;
            private TheMessageCase(int value) {
                this.value = value;
            }
            /**
             * Unlike TaskType.valueOf, an unknown number throws instead of returning null, because
             * theMessageCase_ only ever holds 0, 1 or 2.
             */
            public static TheMessageCase valueOf(int value) {
                switch (value) {
                    case 0: return THEMESSAGE_NOT_SET;
                    case 1: return ADDTASKREQUEST;
                    case 2: return ADDTASKRESPONSE;
                    default: throw new java.lang.IllegalArgumentException(
                            "Value is undefined for this oneof enum.");
                }
            }
            public int getNumber() {
                return this.value;
            }
        };

        public TheMessageCase
        getTheMessageCase() {
            // Converts the stored number to its enum constant, for switch statements such as the
            // one in Builder.mergeFrom.
            return TheMessageCase.valueOf(
                    theMessageCase_);
        }

        // optional .service.taskd.AddTaskRequest addTaskRequest = 1;
        public static final int ADDTASKREQUEST_FIELD_NUMBER = 1;
        /**
         * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
         */
        public boolean hasAddTaskRequest() {
            // True only while the request is the active member; setting a response makes this
            // false.
            return theMessageCase_ == 1;
        }
        /**
         * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
         */
        public AddTaskRequest getAddTaskRequest() {
            // Returns the shared empty request when another member, or none, is active, so the
            // result is never null.
            if (theMessageCase_ == 1) {
                return (AddTaskRequest) theMessage_;
            }
            return AddTaskRequest.getDefaultInstance();
        }
        /**
         * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
         */
        public AddTaskRequestOrBuilder getAddTaskRequestOrBuilder() {
            // Same lookup as getAddTaskRequest, typed as the read-only view.
            if (theMessageCase_ == 1) {
                return (AddTaskRequest) theMessage_;
            }
            return AddTaskRequest.getDefaultInstance();
        }

        // optional .service.taskd.AddTaskResponse addTaskResponse = 2;
        public static final int ADDTASKRESPONSE_FIELD_NUMBER = 2;
        /**
         * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
         */
        public boolean hasAddTaskResponse() {
            // True only while the response is the active member.
            return theMessageCase_ == 2;
        }
        /**
         * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
         */
        public AddTaskResponse getAddTaskResponse() {
            // Returns the shared empty response when the response is not active.
            if (theMessageCase_ == 2) {
                return (AddTaskResponse) theMessage_;
            }
            return AddTaskResponse.getDefaultInstance();
        }
        /**
         * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
         */
        public AddTaskResponseOrBuilder getAddTaskResponseOrBuilder() {
            if (theMessageCase_ == 2) {
                return (AddTaskResponse) theMessage_;
            }
            return AddTaskResponse.getDefaultInstance();
        }

        /**
         * Empty because the oneof slot needs no defaults; the case field's initializer already
         * starts it at 0.
         */
        private void initFields() {
        }
        /**
         * -1 not computed, 0 false, 1 true; valid because the wrapper does not change.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * An empty wrapper counts as initialized; only the active member's required fields are
         * checked.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (hasAddTaskRequest()) {
                // Example: a request missing jobId makes the wrapper fail too, so build() and the
                // parseFrom wrappers throw for it.
                if (!getAddTaskRequest().isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            if (hasAddTaskResponse()) {
                if (!getAddTaskResponse().isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Computes and caches the size first, which also computes the active member's size
            // once.
            getSerializedSize();
            // At most one of the two branches runs, since the case field holds a single value.
            if (theMessageCase_ == 1) {
                output.writeMessage(1, (AddTaskRequest) theMessage_);
            }
            if (theMessageCase_ == 2) {
                output.writeMessage(2, (AddTaskResponse) theMessage_);
            }
            // Unknown fields are written after the member.
            getUnknownFields().writeTo(output);
        }

        /**
         * -1 means not yet computed.
         */
        private int memoizedSerializedSize = -1;
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            // Example: a response whose taskName is "t1" is 4 bytes, so as field 2 the wrapper
            // adds 1 tag byte, 1 length byte and 4, giving 6.
            if (theMessageCase_ == 1) {
                size += CodedOutputStream
                        .computeMessageSize(1, (AddTaskRequest) theMessage_);
            }
            if (theMessageCase_ == 2) {
                size += CodedOutputStream
                        .computeMessageSize(2, (AddTaskResponse) theMessage_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;
        /**
         * Java serialization goes through the superclass's replacement object.
         */
        @Override
        protected Object writeReplace()
                throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * The parseFrom overloads hand off to PARSER; they throw if the active member misses a
         * required field.
         */
        public static BaseMessage parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BaseMessage parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static BaseMessage parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static BaseMessage parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static BaseMessage parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static BaseMessage parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix and then that many bytes, so wrappers can be sent one after
         * another on one stream.
         */
        public static BaseMessage parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static BaseMessage parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static BaseMessage parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static BaseMessage parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * A new builder has no member set, which already passes isInitialized.
         */
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Copies the prototype's active member, if any, and its unknown fields.
         */
        public static Builder newBuilder(BaseMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }

        /**
         * For editing the wrapper as a nested field; the parent builder is told of changes.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code service.taskd.BaseMessage}
         */
        public static final class Builder extends
                GeneratedMessage.Builder<Builder>
                implements BaseMessageOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return Taskd.internal_static_service_taskd_BaseMessage_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return Taskd.internal_static_service_taskd_BaseMessage_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                BaseMessage.class, Builder.class);
            }

            // Construct using service.taskd.Taskd.BaseMessage.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * A parent, when given, receives the change notifications made through onChanged.
             */
            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (BaseMessage.alwaysUseFieldBuilders) {
                }
            }
            private static Builder create() {
                return new Builder();
            }

            /**
             * Empties the slot and sets the case back to 0; super.clear drops the unknown fields.
             */
            public Builder clear() {
                super.clear();
                theMessageCase_ = 0;
                theMessage_ = null;
                return this;
            }

            /**
             * Snapshot through buildPartial, so a wrapper whose member still misses required
             * fields can be cloned.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return Taskd.internal_static_service_taskd_BaseMessage_descriptor;
            }

            public BaseMessage getDefaultInstanceForType() {
                return BaseMessage.getDefaultInstance();
            }

            /**
             * Throws when the active member misses a required field.
             */
            public BaseMessage build() {
                BaseMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * When a field builder exists, it owns the member and theMessage_ is null, so the
             * value is taken from that builder instead.
             */
            public BaseMessage buildPartial() {
                BaseMessage result = new BaseMessage(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (theMessageCase_ == 1) {
                    if (addTaskRequestBuilder_ == null) {
                        result.theMessage_ = theMessage_;
                    } else {
                        result.theMessage_ = addTaskRequestBuilder_.build();
                    }
                }
                if (theMessageCase_ == 2) {
                    if (addTaskResponseBuilder_ == null) {
                        result.theMessage_ = theMessage_;
                    } else {
                        result.theMessage_ = addTaskResponseBuilder_.build();
                    }
                }
                // The mask stays 0 because the oneof tracks presence with its case number, not
                // with bits.
                result.bitField0_ = to_bitField0_;
                // The case number is copied last, so the result reports the same member the
                // builder had.
                result.theMessageCase_ = theMessageCase_;
                onBuilt();
                return result;
            }

            /**
             * A wrapper takes the typed merge; any other message goes through the descriptor-based
             * merge in the superclass.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof BaseMessage) {
                    return mergeFrom((BaseMessage)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(BaseMessage other) {
                // Merging the shared empty wrapper would change nothing, so it returns at once.
                if (other == BaseMessage.getDefaultInstance()) return this;
                // Dispatches on the other wrapper's active member: a request merges into this
                // builder's request if one is active and replaces any response, and the response
                // case works the other way round.
                switch (other.getTheMessageCase()) {
                    case ADDTASKREQUEST: {
                        mergeAddTaskRequest(other.getAddTaskRequest());
                        break;
                    }
                    case ADDTASKRESPONSE: {
                        mergeAddTaskResponse(other.getAddTaskResponse());
                        break;
                    }
                    case THEMESSAGE_NOT_SET: {
                        break;
                    }
                }
                // Unknown fields accumulate instead of being replaced.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed on every call; only the active member is checked, since the other one
             * reads as its empty default.
             */
            public final boolean isInitialized() {
                if (hasAddTaskRequest()) {
                    if (!getAddTaskRequest().isInitialized()) {

                        return false;
                    }
                }
                if (hasAddTaskResponse()) {
                    if (!getAddTaskResponse().isInitialized()) {

                        return false;
                    }
                }
                return true;
            }

            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                BaseMessage parsedMessage = null;
                try {
                    // Partial parse, so a wrapper whose member lacks required fields still merges.
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On failure, the partly read wrapper is merged in the finally block before
                    // the exception propagates.
                    parsedMessage = (BaseMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            /**
             * Builder-side oneof state. theMessage_ holds the member until a field builder is
             * created for it, after which theMessage_ is null and the case number alone marks the
             * active member.
             */
            private int theMessageCase_ = 0;
            private Object theMessage_;
            public TheMessageCase
            getTheMessageCase() {
                // Converts the builder's case number, which can change with every setter, to its
                // enum constant.
                return TheMessageCase.valueOf(
                        theMessageCase_);
            }

            /**
             * Sets the case back to 0 and drops the member object held directly.
             */
            public Builder clearTheMessage() {
                theMessageCase_ = 0;
                theMessage_ = null;
                onChanged();
                return this;
            }

            private int bitField0_;

            // optional .service.taskd.AddTaskRequest addTaskRequest = 1;
            private SingleFieldBuilder<
                    AddTaskRequest, AddTaskRequest.Builder, AddTaskRequestOrBuilder> addTaskRequestBuilder_;
            /**
             * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
             */
            public boolean hasAddTaskRequest() {
                // True only while the request is the active member of this builder.
                return theMessageCase_ == 1;
            }
            /**
             * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
             */
            public AddTaskRequest getAddTaskRequest() {
                // Reads the member from the field builder when one exists, otherwise from
                // theMessage_, and returns the shared empty request when the request is not
                // active.
                if (addTaskRequestBuilder_ == null) {
                    if (theMessageCase_ == 1) {
                        return (AddTaskRequest) theMessage_;
                    }
                    return AddTaskRequest.getDefaultInstance();
                } else {
                    if (theMessageCase_ == 1) {
                        return addTaskRequestBuilder_.getMessage();
                    }
                    return AddTaskRequest.getDefaultInstance();
                }
            }
            /**
             * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
             */
            public Builder setAddTaskRequest(AddTaskRequest value) {
                // The explicit null check covers only the path without a field builder; with one,
                // the value is handed to that builder.
                if (addTaskRequestBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    theMessage_ = value;
                    onChanged();
                } else {
                    addTaskRequestBuilder_.setMessage(value);
                }
                // Setting a request makes it the active member and discards any response held
                // directly.
                theMessageCase_ = 1;
                return this;
            }
            /**
             * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
             */
            public Builder setAddTaskRequest(
                    AddTaskRequest.Builder builderForValue) {
                // builderForValue.build() throws if any of the request's eight required fields is
                // unset; the slot is then left as it was.
                if (addTaskRequestBuilder_ == null) {
                    theMessage_ = builderForValue.build();
                    onChanged();
                } else {
                    addTaskRequestBuilder_.setMessage(builderForValue.build());
                }
                theMessageCase_ = 1;
                return this;
            }
            /**
             * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
             */
            public Builder mergeAddTaskRequest(AddTaskRequest value) {
                // Merges into the current request only when a request is active; otherwise value
                // replaces whatever was set.
                if (addTaskRequestBuilder_ == null) {
                    // The identity test skips merging into the shared empty request and stores
                    // value directly. Example: the current request has jobId "a" and value sets
                    // command "b", so the merged request has both.
                    if (theMessageCase_ == 1 &&
                            theMessage_ != AddTaskRequest.getDefaultInstance()) {
                        theMessage_ = AddTaskRequest.newBuilder((AddTaskRequest) theMessage_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        theMessage_ = value;
                    }
                    // onChanged runs only on this branch; the field builder reports its own
                    // changes to this parent.
                    onChanged();
                } else {
                    if (theMessageCase_ == 1) {
                        addTaskRequestBuilder_.mergeFrom(value);
                    } else {
                        addTaskRequestBuilder_.setMessage(value);
                    }
                }
                // After a merge the request is the active member, whatever was active before.
                theMessageCase_ = 1;
                return this;
            }
            /**
             * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
             */
            public Builder clearAddTaskRequest() {
                // Clears only when the request is active; a response that is set is left
                // untouched.
                if (addTaskRequestBuilder_ == null) {
                    if (theMessageCase_ == 1) {
                        theMessageCase_ = 0;
                        theMessage_ = null;
                        onChanged();
                    }
                } else {
                    if (theMessageCase_ == 1) {
                        theMessageCase_ = 0;
                        theMessage_ = null;
                    }
                    // The field builder is emptied whether or not the request was active.
                    addTaskRequestBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
             */
            public AddTaskRequest.Builder getAddTaskRequestBuilder() {
                // Asking for the nested builder selects the request as the active member; a
                // response held directly is discarded.
                return getAddTaskRequestFieldBuilder().getBuilder();
            }
            /**
             * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
             */
            public AddTaskRequestOrBuilder getAddTaskRequestOrBuilder() {
                // Returns the live view of the field builder when it exists, so edits made through
                // it show up at once.
                if ((theMessageCase_ == 1) && (addTaskRequestBuilder_ != null)) {
                    return addTaskRequestBuilder_.getMessageOrBuilder();
                } else {
                    if (theMessageCase_ == 1) {
                        return (AddTaskRequest) theMessage_;
                    }
                    return AddTaskRequest.getDefaultInstance();
                }
            }
            /**
             * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
             */
            private SingleFieldBuilder<
                    AddTaskRequest, AddTaskRequest.Builder, AddTaskRequestOrBuilder>
            getAddTaskRequestFieldBuilder() {
                // Creates the field builder on first use, seeded with the current request, or with
                // the empty request when another member is active.
                if (addTaskRequestBuilder_ == null) {
                    if (!(theMessageCase_ == 1)) {
                        theMessage_ = AddTaskRequest.getDefaultInstance();
                    }
                    addTaskRequestBuilder_ = new SingleFieldBuilder<
                            AddTaskRequest, AddTaskRequest.Builder, AddTaskRequestOrBuilder>(
                            (AddTaskRequest) theMessage_,
                            getParentForChildren(),
                            isClean());
                    // From here on the field builder owns the request; buildPartial and the
                    // getters read from it instead of theMessage_.
                    theMessage_ = null;
                }
                // The case is set to 1 on every call, so fetching the builder always selects the
                // request member.
                theMessageCase_ = 1;
                return addTaskRequestBuilder_;
            }

            // optional .service.taskd.AddTaskResponse addTaskResponse = 2;
            private SingleFieldBuilder<
                    AddTaskResponse, AddTaskResponse.Builder, AddTaskResponseOrBuilder> addTaskResponseBuilder_;
            /**
             * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
             */
            public boolean hasAddTaskResponse() {
                // True only while the response is the active member of this builder.
                return theMessageCase_ == 2;
            }
            /**
             * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
             */
            public AddTaskResponse getAddTaskResponse() {
                // Reads from the field builder when one exists, otherwise from theMessage_, and
                // returns the shared empty response when the response is not active.
                if (addTaskResponseBuilder_ == null) {
                    if (theMessageCase_ == 2) {
                        return (AddTaskResponse) theMessage_;
                    }
                    return AddTaskResponse.getDefaultInstance();
                } else {
                    if (theMessageCase_ == 2) {
                        return addTaskResponseBuilder_.getMessage();
                    }
                    return AddTaskResponse.getDefaultInstance();
                }
            }
            /**
             * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
             */
            public Builder setAddTaskResponse(AddTaskResponse value) {
                // The explicit null check covers only the path without a field builder.
                if (addTaskResponseBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    theMessage_ = value;
                    onChanged();
                } else {
                    addTaskResponseBuilder_.setMessage(value);
                }
                // Setting a response makes it the active member and discards any request held
                // directly.
                theMessageCase_ = 2;
                return this;
            }
            /**
             * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
             */
            public Builder setAddTaskResponse(
                    AddTaskResponse.Builder builderForValue) {
                // builderForValue.build() throws if the response has no taskName, leaving the slot
                // unchanged.
                if (addTaskResponseBuilder_ == null) {
                    theMessage_ = builderForValue.build();
                    onChanged();
                } else {
                    addTaskResponseBuilder_.setMessage(builderForValue.build());
                }
                theMessageCase_ = 2;
                return this;
            }
            /**
             * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
             */
            public Builder mergeAddTaskResponse(AddTaskResponse value) {
                // Merges into the current response only when one is active; otherwise value
                // replaces whatever was set.
                if (addTaskResponseBuilder_ == null) {
                    // The identity test skips merging into the shared empty response and stores
                    // value directly.
                    if (theMessageCase_ == 2 &&
                            theMessage_ != AddTaskResponse.getDefaultInstance()) {
                        theMessage_ = AddTaskResponse.newBuilder((AddTaskResponse) theMessage_)
                                .mergeFrom(value).buildPartial();
                    } else {
                        theMessage_ = value;
                    }
                    onChanged();
                } else {
                    if (theMessageCase_ == 2) {
                        addTaskResponseBuilder_.mergeFrom(value);
                    } else {
                        addTaskResponseBuilder_.setMessage(value);
                    }
                }
                // After a merge the response is the active member.
                theMessageCase_ = 2;
                return this;
            }
            /**
             * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
             */
            public Builder clearAddTaskResponse() {
                // Clears only when the response is active; a request that is set is left
                // untouched.
                if (addTaskResponseBuilder_ == null) {
                    if (theMessageCase_ == 2) {
                        theMessageCase_ = 0;
                        theMessage_ = null;
                        onChanged();
                    }
                } else {
                    if (theMessageCase_ == 2) {
                        theMessageCase_ = 0;
                        theMessage_ = null;
                    }
                    // The field builder is emptied whether or not the response was active.
                    addTaskResponseBuilder_.clear();
                }
                return this;
            }
            /**
             * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
             */
            public AddTaskResponse.Builder getAddTaskResponseBuilder() {
                // Asking for the nested builder selects the response as the active member.
                return getAddTaskResponseFieldBuilder().getBuilder();
            }
            /**
             * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
             */
            public AddTaskResponseOrBuilder getAddTaskResponseOrBuilder() {
                // Returns the live view of the field builder when it exists, so edits made through
                // it show up at once.
                if ((theMessageCase_ == 2) && (addTaskResponseBuilder_ != null)) {
                    return addTaskResponseBuilder_.getMessageOrBuilder();
                } else {
                    if (theMessageCase_ == 2) {
                        return (AddTaskResponse) theMessage_;
                    }
                    return AddTaskResponse.getDefaultInstance();
                }
            }
            /**
             * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
             */
            private SingleFieldBuilder<
                    AddTaskResponse, AddTaskResponse.Builder, AddTaskResponseOrBuilder>
            getAddTaskResponseFieldBuilder() {
                // Creates the field builder on first use, seeded with the current response, or
                // with the empty response when another member is active.
                if (addTaskResponseBuilder_ == null) {
                    if (!(theMessageCase_ == 2)) {
                        theMessage_ = AddTaskResponse.getDefaultInstance();
                    }
                    addTaskResponseBuilder_ = new SingleFieldBuilder<
                            AddTaskResponse, AddTaskResponse.Builder, AddTaskResponseOrBuilder>(
                            (AddTaskResponse) theMessage_,
                            getParentForChildren(),
                            isClean());
                    // The field builder now owns the response, so theMessage_ is cleared.
                    theMessage_ = null;
                }
                // Selects the response on every call, the same way the request's field builder
                // does.
                theMessageCase_ = 2;
                return addTaskResponseBuilder_;
            }

            // @@protoc_insertion_point(builder_scope:service.taskd.BaseMessage)
        }

        static {
            // Builds the shared empty wrapper through the no-init constructor, with case number 0.
            defaultInstance = new BaseMessage(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:service.taskd.BaseMessage)
    }

    /**
     * Read-only view of the wrapper shared by the message and its builder; both getters return
     * empty defaults for an inactive member.
     */
    public interface BaseMessageOrBuilder
            extends MessageOrBuilder {

        // optional .service.taskd.AddTaskRequest addTaskRequest = 1;
        /**
         * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
         */
        boolean hasAddTaskRequest();
        /**
         * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
         */
        AddTaskRequest getAddTaskRequest();
        /**
         * <code>optional .service.taskd.AddTaskRequest addTaskRequest = 1;</code>
         */
        AddTaskRequestOrBuilder getAddTaskRequestOrBuilder();

        // optional .service.taskd.AddTaskResponse addTaskResponse = 2;
        /**
         * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
         */
        boolean hasAddTaskResponse();
        /**
         * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
         */
        AddTaskResponse getAddTaskResponse();
        /**
         * <code>optional .service.taskd.AddTaskResponse addTaskResponse = 2;</code>
         */
        AddTaskResponseOrBuilder getAddTaskResponseOrBuilder();
    }

    /**
     * Descriptor and accessor-table fields for the three messages. They are assigned once in the
     * static block below, which runs when this class is initialized, before any nested message
     * reads them.
     */
    private static final Descriptors.Descriptor
            internal_static_service_taskd_AddTaskRequest_descriptor;
    private static GeneratedMessage.FieldAccessorTable
            internal_static_service_taskd_AddTaskRequest_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_service_taskd_AddTaskResponse_descriptor;
    private static GeneratedMessage.FieldAccessorTable
            internal_static_service_taskd_AddTaskResponse_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_service_taskd_BaseMessage_descriptor;
    private static GeneratedMessage.FieldAccessorTable
            internal_static_service_taskd_BaseMessage_fieldAccessorTable;

    /**
     * The file descriptor from which the enum and the message descriptors are looked up by index.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    /**
     * Assigned inside the assigner callback below, not in its declaration.
     */
    private static Descriptors.FileDescriptor
            descriptor;
    static {
        // The serialized file descriptor, split into string chunks that are joined in order; it
        // must stay consistent with the field numbers, names and types that the classes above
        // hard-code.
        String[] descriptorData = {
                "\n\013taskd.proto\022\rservice.taskd\"\274\001\n\016AddTaskR" +
                        "equest\022\024\n\014priorityType\030\001 \002(\t\022\017\n\007command" +
                        "\030\002 \002(\t\022)\n\010taskType\030\003 \002(\0162\027.service.taskd" +
                        ".TaskType\022\021\n\tdeltaType\030\004 \002(\t\022\r\n\005jobId\030\005 " +
                        "\002(\t\022\020\n\010subJobId\030\006 \002(\t\022\017\n\007jobInfo\030\007 \002(\t\022\023" +
                        "\n\013relPriority\030\010 \002(\005\"#\n\017AddTaskResponse\022\020" +
                        "\n\010taskName\030\001 \002(\t\"\217\001\n\013BaseMessage\0227\n\016addT" +
                        "askRequest\030\001 \001(\0132\035.service.taskd.AddTask" +
                        "RequestH\000\0229\n\017addTaskResponse\030\002 \001(\0132\036.ser" +
                        "vice.taskd.AddTaskResponseH\000B\014\n\ntheMessa" +
                        "ge**\n\010TaskType\022\r\n\tJavaClass\020\001\022\017\n\013ShellSc" +
                        "ript\020\0022X\n\014TaskdService\022H\n\007addTask\022\035.serv" +
                        "ice.taskd.AddTaskRequest\032\036.service.taskd" +
                        ".AddTaskResponse"
        };
        // The library calls this with the built descriptor, which is stored before the lookups
        // below run; returning null supplies no extension registry.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        // Builds the file descriptor from the data, with an empty array because it depends on no
        // other descriptors.
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                        }, assigner);
        // Message type 0 is bound to the request; the indexes must follow the order in which the
        // messages appear in the descriptor data.
        internal_static_service_taskd_AddTaskRequest_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The library turns each name into accessor names such as getPriorityType and
        // hasPriorityType; the order follows fields 1 through 8.
        internal_static_service_taskd_AddTaskRequest_fieldAccessorTable = new
                GeneratedMessage.FieldAccessorTable(
                internal_static_service_taskd_AddTaskRequest_descriptor,
                new String[] { "PriorityType", "Command", "TaskType", "DeltaType", "JobId", "SubJobId", "JobInfo", "RelPriority", });
        // Message type 1 is bound to the response.
        internal_static_service_taskd_AddTaskResponse_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // One name, for the response's single field taskName.
        internal_static_service_taskd_AddTaskResponse_fieldAccessorTable = new
                GeneratedMessage.FieldAccessorTable(
                internal_static_service_taskd_AddTaskResponse_descriptor,
                new String[] { "TaskName", });
        // Message type 2 is bound to the wrapper.
        internal_static_service_taskd_BaseMessage_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // The two member names come first, then TheMessage, which names the oneof and matches
        // getTheMessageCase and clearTheMessage.
        internal_static_service_taskd_BaseMessage_fieldAccessorTable = new
                GeneratedMessage.FieldAccessorTable(
                internal_static_service_taskd_BaseMessage_descriptor,
                new String[] { "AddTaskRequest", "AddTaskResponse", "TheMessage", });
    }

    // @@protoc_insertion_point(outer_class_scope)
}
