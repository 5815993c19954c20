/*
 * Lists the four component storage types, each reporting its byte width and whether it holds
 * integers, and picks the narrowest unsigned integer type for a given count.
 */
package net.jalvovel.mosaic;

/**
 * Data type.
 */
public enum AttributeType {

    UNSIGNED_BYTE {
        public byte bytes() {
            return 1;
        }


        public boolean isInteger() {
            return true;
        }
    },


    UNSIGNED_SHORT {
        public byte bytes() {
            return 2;
        }


        public boolean isInteger() {
            return true;
        }
    },


    UNSIGNED_INT {
        public byte bytes() {
            return 4;
        }


        public boolean isInteger() {
            return true;
        }
    },


    FLOAT {
        public byte bytes() {
            return 4;
        }


        public boolean isInteger() {
            return false;
        }
    };


    public abstract byte bytes();
    public abstract boolean isInteger();


    /**
     * Example: 255 gives UNSIGNED_BYTE, 256 gives UNSIGNED_SHORT and 65536 gives UNSIGNED_INT.
     */
    public static AttributeType forSize(int count) {
        return count < 256 ? UNSIGNED_BYTE :
            count < 65536 ? UNSIGNED_SHORT :
                UNSIGNED_INT;
    }
}
