// Stand-in for Minecraft 1.21.11's class_2514 (nbt/AbstractNbtNumber): plain, called members only.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public abstract class class_2514 implements class_2520 {
    public abstract Number number();

    public byte method_10698() { return number().byteValue(); } // byteValue
    public short method_10696() { return number().shortValue(); } // shortValue
    public int method_10701() { return number().intValue(); } // intValue
    public long method_10699() { return number().longValue(); } // longValue
    public float method_10700() { return number().floatValue(); } // floatValue
    public double method_10697() { return number().doubleValue(); } // doubleValue
    @Override public Optional<Number> method_68600() { return Optional.of(number()); }
    @Override public class_2520 method_10707() { return this; }
    @Override public boolean equals(Object o) { return o instanceof class_2514 n && n.method_10711() == method_10711() && n.number().equals(number()); }
    @Override public int hashCode() { return number().hashCode(); }

    /** A byte, short, long, float or double element. */
    public static final class Value extends class_2514 {
        private final byte type;
        private final Number value;

        public Value(byte type, Number value) { this.type = type; this.value = value; }

        @Override public Number number() { return value; }
        @Override public byte method_10711() { return type; }
        @Override public void method_10713(DataOutput out) throws IOException {
            switch (type) {
                case BYTE -> out.writeByte(value.byteValue());
                case SHORT -> out.writeShort(value.shortValue());
                case LONG -> out.writeLong(value.longValue());
                case FLOAT -> out.writeFloat(value.floatValue());
                default -> out.writeDouble(value.doubleValue());
            }
        }
        @Override public String toString() {
            return value + switch (type) { case BYTE -> "b"; case SHORT -> "s"; case LONG -> "L"; case FLOAT -> "f"; default -> "d"; };
        }
    }
}
