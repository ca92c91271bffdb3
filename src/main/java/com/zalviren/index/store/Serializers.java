/*
 * Defines the binary encodings for index store keys and values. Each Serializer pairs a write onto
 * a ByteWriter with a read from a ByteReader, and the read must consume fields in exactly the
 * order they were written. Primitive and string encoders are combined into list, set, optional,
 * map and record encoders, and the ClassInfo encoder nests the method map and constant dictionary
 * encoders. Some encodings carry a length, with -1 for null, while others have no length and read
 * until the reader is exhausted, so those must be the last field of their reader. processEntry and
 * tryVisitFileContents decode a key's kind to decide how to read its value.
 */
package com.zalviren.index.store;

import com.zalviren.fuzztest.errors.ErrorType;
import com.zalviren.index.ConstantDictionary;
import com.zalviren.index.MethodKey;
import com.zalviren.index.metadata.ClassInfo;
import com.zalviren.index.metadata.FileContents;
import com.zalviren.index.metadata.MethodInfo;
import com.zalviren.index.testability.Testability;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Static holder only; the private constructor prevents instances.
 */
public class Serializers {

    private Serializers() {}

    /**
     * Encodes an enum constant as one byte holding its ordinal, so the stored form depends on
     * declaration order: reordering or inserting constants changes what existing bytes decode to.
     * For example, the constant with ordinal 3 is written as byte 3 and read back as values[3].
     */
    public static <T extends Enum<T>> Serializer<T> enumSerializer(Class<T> cls) {
        // This method will be in trouble if we have more than 126 values in
        // any of our enums.
        final T[] values = cls.getEnumConstants();
        // Checked only when assertions are enabled; the bound keeps every ordinal within a
        // non-negative signed byte, so the cast in write loses nothing.
        assert values.length < 0x7f;

        return new Serializer<T>() {
            @Override
            public void write(T value, ByteWriter writer) {
                writer.writeByte((byte)value.ordinal());
            }

            @Override
            public T read(ByteReader reader) {
                byte index = reader.readByte();
                // Bytes 0x80 to 0xFF arrive as negative values, so they decode to null rather than
                // throwing, and so does any index past the last constant; errorTypeSerializer
                // relies on that null to reject unknown key kinds.
                if (index < 0 || index >= values.length) {
                    return null;
                }
                return values[index];
            }
        };
    }

    /**
     * Length-prefixed collection encoding: a count of -1 stands for a null collection, otherwise
     * the count is followed by that many elements in the collection's iteration order. Because the
     * count is explicit, further fields may follow it in the same reader.
     */
    private static <T, C extends Collection<T>>
    Serializer<C> nullableCollection(Supplier<C> factory, Serializer<T> objectSerializer) {
        return new Serializer<C>() {
            @Override
            public C read(ByteReader reader) {
                C result = factory.get();

                // Only exactly -1 means null; any other negative count yields an empty collection,
                // because the loop below never runs.
                int n = reader.readInt();
                if (n == -1) {
                    return null;
                }

                // Post-decrement runs the body exactly n times: n = 2 reads two elements and
                // leaves the loop with n at -1.
                for (; n-- > 0; ) {
                    result.add(objectSerializer.read(reader));
                }

                return result;
            }

            @Override
            public void write(C value, ByteWriter writer) {
                if (value == null) {
                    writer.writeInt(-1);
                    return;
                }

                writer.writeInt(value.size());
                value.forEach(obj -> objectSerializer.write(obj, writer));
            }
        };
    }

    /**
     * Unprefixed collection encoding: elements are written back to back with no count, and read
     * keeps decoding until the reader reports no more bytes, so this must be the last field in its
     * reader. An empty collection writes nothing and reads back empty, and the value passed to
     * write must not be null.
     */
    private static <T, C extends Collection<T>>
    Serializer<C> collection(Supplier<C> factory, Serializer<T> objectSerializer) {
        return new Serializer<C>() {
            @Override
            public C read(ByteReader reader) {
                C result = factory.get();

                for (; reader.hasMore(); ) {
                    result.add(objectSerializer.read(reader));
                }

                return result;
            }

            @Override
            public void write(C value, ByteWriter writer) {
                value.forEach(obj -> objectSerializer.write(obj, writer));
            }
        };
    }

    /**
     * Wraps a serializer whose encoding can represent null: an empty Optional is written as the
     * base serializer's null form, and any null read back becomes Optional.empty(). A present
     * value that the base decodes as null would come back empty, so the base must encode null
     * distinctly, as nullableStringSerializer does with length -1.
     */
    public static <T> Serializer<Optional<T>> optionalSerializer(Serializer<T> baseSerializer) {
        return new Serializer<Optional<T>>() {
            @Override
            public Optional<T> read(ByteReader reader) {
                T value = baseSerializer.read(reader);
                if (value == null) {
                    return Optional.empty();
                } else {
                    return Optional.of(value);
                }
            }

            @Override
            public void write(Optional<T> value, ByteWriter writer) {
                if (value.isPresent()) {
                    baseSerializer.write(value.get(), writer);
                } else {
                    baseSerializer.write(null, writer);
                }
            }
        };
    }

    // Primitives

    private static Serializer<Byte> byteSerializer =
        new Serializer<Byte>() {
            @Override
            public void write(Byte value, ByteWriter writer) {
                writer.writeByte(value);
            }

            @Override
            public Byte read(ByteReader reader) {
                return reader.readByte();
            }
    };

    private static Serializer<Short> shortSerializer =
        new Serializer<Short>() {
            @Override
            public void write(Short value, ByteWriter writer) {
                writer.writeShort(value);
            }

            @Override
            public Short read(ByteReader reader) {
                return reader.readShort();
            }
    };

    private static Serializer<Character> charSerializer =
        new Serializer<Character>() {
            @Override
            public void write(Character value, ByteWriter writer) {
                writer.writeShort((short)value.charValue());
            }

            @Override
            public Character read(ByteReader reader) {
                return (char) Short.toUnsignedInt(reader.readShort());
            }
    };

    private static Serializer<Integer> intSerializer =
        new Serializer<Integer>() {
            @Override
            public void write(Integer value, ByteWriter writer) {
                writer.writeInt(value);
            }

            @Override
            public Integer read(ByteReader reader) {
                return reader.readInt();
            }
    };

    private static Serializer<Long> longSerializer =
        new Serializer<Long>() {
            @Override
            public void write(Long value, ByteWriter writer) {
                writer.writeLong(value);
            }

            @Override
            public Long read(ByteReader reader) {
                return reader.readLong();
            }
    };

    /**
     * Floats and doubles are stored as their IEEE 754 bit patterns in an int or long, so values
     * such as -0.0 and the infinities round-trip exactly.
     */
    private static Serializer<Float> floatSerializer =
        new Serializer<Float>() {
            @Override
            public void write(Float obj, ByteWriter writer) {
                writer.writeInt(Float.floatToIntBits(obj));
            }

            @Override
            public Float read(ByteReader reader) {
                return Float.intBitsToFloat(reader.readInt());
            }
    };

    private static Serializer<Double> doubleSerializer =
        new Serializer<Double>() {
            @Override
            public void write(Double obj, ByteWriter writer) {
                writer.writeLong(Double.doubleToLongBits(obj));
            }

            @Override
            public Double read(ByteReader reader) {
                return Double.longBitsToDouble(reader.readLong());
            }
    };

    // Simple classes

    public static final Serializer<String> nullableStringSerializer =
        new Serializer<String>() {
            // Length-prefixed UTF-8, where the int counts bytes, not characters, and -1 marks
            // null, so null and the empty string (length 0) stay distinct. For example, "é" is
            // written as length 2 followed by its two UTF-8 bytes.
            @Override
            public void write(String str, ByteWriter writer) {
                if (str == null) {
                    writer.writeInt(-1);
                    return;
                }

                byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
                writer.writeInt(bytes.length);
                writer.writeBytes(bytes);
            }

            @Override
            public String read(ByteReader reader) {
                int n = reader.readInt();
                // Any negative length reads as null, not just -1.
                if (n < 0) {
                    return null;
                } else {
                    return new String(reader.readBytes(n), StandardCharsets.UTF_8);
                }
            }
    };

    /**
     * Unprefixed UTF-8 string that takes every remaining byte on read, so it must be the final
     * field of its reader; errorTypeSerializer uses it for the name after the key byte. Unlike
     * nullableStringSerializer, it has no null form.
     */
    public static final Serializer<String> stringSerializer =
        new Serializer<String>() {
            @Override
            public void write(String str, ByteWriter writer) {
                writer.writeBytes(str.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public String read(ByteReader reader) {
                return new String(reader.readRemaining(), StandardCharsets.UTF_8);
            }
    };

    /**
     * Both this and stringSetSerializer use the unprefixed collection form over length-prefixed
     * strings, so they must end their reader. Reading into a HashSet drops duplicate names and the
     * written order.
     */
    public static final Serializer<Collection<String>> stringCollectionSerializer =
            collection(HashSet::new, nullableStringSerializer);

    public static final Serializer<Set<String>> stringSetSerializer =
            collection(HashSet::new, nullableStringSerializer);

    /**
     * Decodes a store key as one enum byte for the key kind followed by a name that fills the rest
     * of the key bytes. An unknown kind byte yields null before the name is read, which lets
     * processEntry and tryVisitFileContents skip entries they do not recognise.
     */
    public static final Serializer<ErrorType> errorTypeSerializer =
            new Serializer<ErrorType>() {
                private final Serializer<StoreKey> keySerializer = enumSerializer(StoreKey.class);

                @Override
                public void write(ErrorType obj, ByteWriter writer) {
                    keySerializer.write(obj.key, writer);
                    stringSerializer.write(obj.name, writer);
                }

                @Override
                public ErrorType read(ByteReader reader) {
                    StoreKey key = keySerializer.read(reader);
                    if (key == null) {
                        return null;
                    }

                    String name = stringSerializer.read(reader);
                    return new ErrorType(key, name);
                }
    };

    /**
     * Name and descriptor each keep their own length prefix, so either may be null and the pair
     * can be followed by more fields.
     */
    private static Serializer<MethodKey> methodKeySerializer =
        new Serializer<MethodKey>() {
            @Override
            public void write(MethodKey obj, ByteWriter writer) {
                nullableStringSerializer.write(obj.name, writer);
                nullableStringSerializer.write(obj.descriptor, writer);
            }

            @Override
            public MethodKey read(ByteReader reader) {
                String name = nullableStringSerializer.read(reader);
                String descriptor = nullableStringSerializer.read(reader);
                return new MethodKey(name, descriptor);
            }
    };

    /**
     * Each list is length-prefixed with -1 for null, which lets the dictionary encoder place eight
     * of them back to back and still tell an absent type from an empty one.
     */
    public static final Serializer<List<Byte>>      byteListSerializer      = nullableCollection(ArrayList::new, byteSerializer);
    public static final Serializer<List<Short>>     shortListSerializer     = nullableCollection(ArrayList::new, shortSerializer);
    public static final Serializer<List<Character>> charListSerializer      = nullableCollection(ArrayList::new, charSerializer);
    public static final Serializer<List<Integer>>   intListSerializer       = nullableCollection(ArrayList::new, intSerializer);
    public static final Serializer<List<Long>>      longListSerializer      = nullableCollection(ArrayList::new, longSerializer);
    public static final Serializer<List<Float>>     floatListSerializer     = nullableCollection(ArrayList::new, floatSerializer);
    public static final Serializer<List<Double>>    doubleListSerializer    = nullableCollection(ArrayList::new, doubleSerializer);
    public static final Serializer<List<String>>    stringListSerializer    = nullableCollection(ArrayList::new, nullableStringSerializer);

    public static final Serializer<ConstantDictionary> dictionarySerializer =
        new Serializer<ConstantDictionary>() {
            {
                // Instance initializer guard: when assertions are enabled, adding or removing a
                // value type fails here when the serializer is created, rather than silently
                // breaking the fixed eight-list layout below.
                assert(8 == ConstantDictionary.ValueType.values().length);
            }

            @Override
            public ConstantDictionary read(ByteReader reader) {
                // Lists must be read in the same BYTE, SHORT, CHAR, INT, LONG, FLOAT, DOUBLE,
                // STRING order that write uses, since nothing in the bytes says which type a list
                // belongs to.
                Map<ConstantDictionary.ValueType, List<? extends Comparable<?>>> values = new EnumMap<>(ConstantDictionary.ValueType.class);
                values.put(ConstantDictionary.ValueType.BYTE,   byteListSerializer.read(reader));
                values.put(ConstantDictionary.ValueType.SHORT,  shortListSerializer.read(reader));
                values.put(ConstantDictionary.ValueType.CHAR,   charListSerializer.read(reader));
                values.put(ConstantDictionary.ValueType.INT,    intListSerializer.read(reader));
                values.put(ConstantDictionary.ValueType.LONG,   longListSerializer.read(reader));
                values.put(ConstantDictionary.ValueType.FLOAT,  floatListSerializer.read(reader));
                values.put(ConstantDictionary.ValueType.DOUBLE, doubleListSerializer.read(reader));
                values.put(ConstantDictionary.ValueType.STRING, stringListSerializer.read(reader));

                // Remove keys with null values.
                values.entrySet().removeIf((entry) -> { return entry.getValue() == null; });

                // Types written as null come back absent from the map rather than mapped to null,
                // while empty lists stay present.
                return new ConstantDictionary(values);
            }

            @Override
            public void write(ConstantDictionary dict, ByteWriter writer) {
                // Each primitive class selects the matching list, and whatever getValues returns,
                // including null, goes through that type's length-prefixed form.
                byteListSerializer.write(dict.getValues(byte.class), writer);
                shortListSerializer.write(dict.getValues(short.class), writer);
                charListSerializer.write(dict.getValues(char.class), writer);
                intListSerializer.write(dict.getValues(int.class), writer);
                longListSerializer.write(dict.getValues(long.class), writer);
                floatListSerializer.write(dict.getValues(float.class), writer);
                doubleListSerializer.write(dict.getValues(double.class), writer);
                stringListSerializer.write(dict.getValues(String.class), writer);
            }
    };

    /**
     * Length-prefixed variant of the string set, usable in the middle of a record; ClassInfo
     * stores its parents this way so that the method map and dictionary can follow.
     */
    public static final Serializer<Collection<String>> nullableStringSetSerializer =
            nullableCollection(HashSet::new, nullableStringSerializer);

    /**
     * Record layout: checksum long, refcount int, modifiers int with four boolean flags packed
     * above bit 15, outer class, parents, method map, then the constant dictionary. Every field is
     * self-delimiting, so read walks them in the same order.
     */
    public static final Serializer<ClassInfo> classInfoSerializer =
        new Serializer<ClassInfo>() {
            @Override
            public void write(ClassInfo data, ByteWriter writer) {
                writer.writeLong(data.checksum);
                writer.writeInt(data.refcount);

                // Flags go into bits 16 to 19 so that one int carries them alongside the
                // modifiers; for example, modifiers 1 with inAppClasspath and
                // hasPublicConstructors set is written as 0x50001.
                int modifiers = data.modifiers;
                if (data.inAppClasspath) {
                    modifiers |= 0x40000;
                }
                if (data.hasPackageConstructors) {
                    modifiers |= 0x20000;
                }
                if (data.hasPublicConstructors) {
                    modifiers |= 0x10000;
                }
                if (data.springConfiguration) {
                    modifiers |= 0x80000;
                }
                writer.writeInt(modifiers);
                nullableStringSerializer.write(data.outerClass, writer);

                nullableStringSetSerializer.write(data.parents, writer);
                methodMapSerializer.write(data.methods, writer);
                dictionarySerializer.write(data.dictionary, writer);
            }

            @Override
            public ClassInfo read(ByteReader reader) {
                ClassInfo.Builder builder = new ClassInfo.Builder();

                builder.setChecksum(reader.readLong());
                builder.setRefcount(reader.readInt());
                int modifiers = reader.readInt();
                // The mask keeps only the low 16 bits as modifiers, so 0x50001 reads back as
                // modifiers 1, in app classpath true, package constructors false, public
                // constructors true and Spring configuration false.
                builder.setModifiers(modifiers & 0xFFFF);
                builder.setInAppClasspath((modifiers & 0x40000) != 0);
                builder.setPackageConstructors((modifiers & 0x20000) != 0);
                builder.setPublicConstructors((modifiers & 0x10000) != 0);
                builder.setSpringConfiguration((modifiers & 0x80000) != 0);
                builder.setOuterClass(nullableStringSerializer.read(reader));
                builder.setParents(nullableStringSetSerializer.read(reader));
                builder.setMethods(methodMapSerializer.read(reader));
                builder.setDictionary(dictionarySerializer.read(reader));

                return builder.build();
            }
    };

    /**
     * Layout: permissions int, observer as one byte, testability as an ordinal byte, then factory,
     * getter and setter, each an Optional written in nullable-string form.
     */
    private static Serializer<MethodInfo> methodInfoSerializer =
        new Serializer<MethodInfo>() {
            @Override
            public void write(MethodInfo data, ByteWriter writer) {
                writer.writeInt(data.permissions);
                writer.writeByte(data.observer ? (byte) 1 : 0);
                enumSerializer(Testability.Code.class).write(data.testability, writer);
                optionalSerializer(nullableStringSerializer).write(data.factory, writer);
                optionalSerializer(nullableStringSerializer).write(data.getter, writer);
                optionalSerializer(nullableStringSerializer).write(data.setter, writer);
            }

            @Override
            public MethodInfo read(ByteReader reader) {
                MethodInfo.Builder builder = new MethodInfo.Builder();
                builder.setPermissions(reader.readInt());
                // Only the low bit is tested, matching the 1 or 0 that write emits for observer.
                builder.setObserver((reader.readByte() & 1) != 0);
                // An out-of-range code byte decodes to a null testability rather than failing.
                builder.setTestability(
                        enumSerializer(Testability.Code.class).read(reader));
                builder.setFactory(optionalSerializer(nullableStringSerializer).read(reader));
                builder.setGetter(optionalSerializer(nullableStringSerializer).read(reader));
                builder.setSetter(optionalSerializer(nullableStringSerializer).read(reader));
                return builder.build();
            }
    };

    /**
     * A count of -1 marks a null map; otherwise the count is followed by key and info pairs,
     * interleaved in the map's iteration order.
     */
    public static final Serializer<Map<MethodKey, MethodInfo>> methodMapSerializer =
        new Serializer<Map<MethodKey, MethodInfo>>() {
            @Override
            public void write(Map<MethodKey, MethodInfo> map, ByteWriter writer) {
                if (map == null) {
                    writer.writeInt(-1);
                    return;
                }

                writer.writeInt(map.size());
                map.forEach((key, value) -> {
                    methodKeySerializer.write(key, writer);
                    methodInfoSerializer.write(value, writer);
                });
            }

            @Override
            public Map<MethodKey, MethodInfo> read(ByteReader reader) {
                int n = reader.readInt();
                if (n < 0) {
                    return null;
                }

                // Entries go into a HashMap, so if two decoded keys are equal the later pair
                // replaces the earlier one.
                Map<MethodKey, MethodInfo> map = new HashMap<>();
                for (int i = 0; i < n; i++) {
                    map.put(methodKeySerializer.read(reader),
                            methodInfoSerializer.read(reader));
                }
                return map;
            }
    };

    public static final Serializer<FileContents> fileContentsSerializer =
        new Serializer<FileContents>() {
            @Override
            public void write(FileContents data, ByteWriter writer) {
                writer.writeLong(data.checksum);
                // The class names set consumes the rest of the reader, so it must stay after the
                // checksum.
                stringSetSerializer.write(data.classNames, writer);
            }

            @Override
            public FileContents read(ByteReader reader) {
                long checksum = reader.readLong();
                Set<String> classNames = stringSetSerializer.read(reader);
                return new FileContents(checksum, classNames);
            }
    };

    // Reads past the value of one entry, according to the kind of its key
    static void processEntry(Completion callback, ByteReader key, ByteReader value) {
        // Only the listed kinds consume the value. Other keys, unknown key kinds, and administrative
        // names not listed, leave the value unread.
        ErrorType errorType = errorTypeSerializer.read(key);
        // Unknown kind bytes decode to null and leave the value reader untouched.
        if (errorType == null) {
            return;
        }
        // errorType.name is never null here, because stringSerializer always builds a String
        // (empty when no bytes remain), so the nested switch cannot receive null.
        switch (errorType.key) {
            case KEY_FILE_CONTENTS:
                fileContentsSerializer.read(value);
                break;

            case KEY_ADMINISTRATIVE:
                switch (errorType.name) {
                    case "springConfigurations":
                        stringCollectionSerializer.read(value);
                        break;

                    case "dubious":
                        stringCollectionSerializer.read(value);
                        break;

                    case "version":
                        value.readInt();
                        break;
                 }
                 break;

            case KEY_LOCAL_DATA:
                classInfoSerializer.read(value);
                // The callback runs only after the class info value has been decoded in full, and
                // it is not called if decoding throws; no other key kind triggers it.
                callback.complete();
                break;

            case KEY_CHILD_DATA:
                stringCollectionSerializer.read(value);
                break;
        }
    }

    /**
     * Consumes the key reader whatever its kind, but reads the value only for file-contents keys,
     * passing the key's name and the decoded contents to the visitor. The result tells the caller
     * whether the value was consumed.
     */
    static boolean tryVisitFileContents(FileContentsVisitor visitor, ByteReader key, ByteReader value) {
        ErrorType errorType = errorTypeSerializer.read(key);
        if (errorType != null && errorType.key == StoreKey.KEY_FILE_CONTENTS) {
            visitor.visitFileContents(errorType.name, fileContentsSerializer.read(value));
            return true;
        } else {
            return false;
        }
    }
}
