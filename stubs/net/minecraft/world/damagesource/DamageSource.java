// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource (not the real class): the kind of damage.
package net.minecraft.world.damagesource;

public class DamageSource {
    private final String msgId;

    /** {@code msgId} names the damage type, e.g. "generic", "fall", "genericKill". */
    public DamageSource(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }
}
