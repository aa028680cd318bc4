// Stand-in for Minecraft's FoodData: hunger, saturation and exhaustion.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5.0f;
    private float exhaustion;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int v) { foodLevel = v; }
    public float getSaturationLevel() { return saturation; }
    public void setSaturation(float v) { saturation = v; }
    public float getExhaustionLevel() { return exhaustion; }
    public void setExhaustion(float v) { exhaustion = v; }
}
