// Stand-in for Minecraft's Entity: id, level, position, rotation, movement and the block-derived states.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId;
    private final int id = ++nextId;
    protected Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround = true;
    private boolean noGravity;
    private boolean sprinting;
    private int remainingFireTicks;
    private int airSupply = 300;
    public float fallDistance;

    protected Entity(Level level) { this.level = level; }

    public abstract UUID getUUID();
    public abstract Component getName();
    /**
     * Plain name text, without Minecraft's team formatting and hover event.
     */
    public Component getDisplayName() { return Component.literal(getName().getString()); }

    public int getId() { return id; }
    public Level level() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public int getBlockY() { return blockPosition().getY(); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public void clearFire() { remainingFireTicks = 0; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { this.airSupply = air; }
    public int getMaxAirSupply() { return 300; }

    private Entity vehicle;

    public boolean isPassenger() { return vehicle != null; }
    public void stopRiding() { vehicle = null; }

    private BlockState feet() { return level.getBlockState(blockPosition()); }
    /**
     * Only the block at the feet counts here, while Minecraft checks fluid heights across the box.
     */
    public boolean isInWater() { return feet().is(Blocks.WATER); }
    public boolean isInLava() { return feet().is(Blocks.LAVA); }
    /**
     * Derived from water and sprinting here; Minecraft keeps a separate swimming flag.
     */
    public boolean isSwimming() { return isInWater() && sprinting; }

    /**
     * Box size and eye height are fixed for every entity, unlike Minecraft's per-type dimensions.
     */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }
    public Vec3 getEyePosition(float partialTick) { return new Vec3(x, y + 1.62, z); }

    /** The unit vector the entity looks along, from its yaw and pitch. */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public float distanceTo(Entity other) { return (float) position().distanceTo(other.position()); }
}
