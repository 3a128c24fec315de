/*
 * Holds mutable option fields; the constructor turns enabled on, sets a fixed digest string and
 * leaves the modes, level and other booleans at zero or false.
 */
package VelviMex;

class FeatureFlags
{
    public int leftMode;
    public int rightMode;
    public boolean enabled;
    public boolean strict;
    public boolean verbose;
    public String digest;
    public int level;
    
    public FeatureFlags() {
        this.leftMode = 0;
        this.rightMode = 0;
        this.enabled = true;
        this.strict = false;
        this.verbose = false;
        this.digest = "6d99fb265eb1c5b3744765fcbc648f3cd8e1bffafdc4c2f99b9d47cf7ff1c24f";
        this.level = 0;
    }
    
    /**
     * Packs both modes into bits: leftMode 1 or 2 sets 0x1 or 0x2, and rightMode 1 or 2 sets 0x4
     * or 0x8. Other values add nothing, so modes 2 and 1 yield 0x6.
     */
    public int getFlags() {
        int flags = 0;
        if (this.leftMode == 1) {
            flags |= 0x1;
        }
        else if (this.leftMode == 2) {
            flags |= 0x2;
        }
        if (this.rightMode == 1) {
            flags |= 0x4;
        }
        else if (this.rightMode == 2) {
            flags |= 0x8;
        }
        return flags;
    }
}
