// Stand-in for Minecraft's net.minecraft.world.food.FoodData (not the real class): a player's food and saturation.
package net.minecraft.world.food;

public class FoodData {
    private static final int MAX_FOOD = 20;

    private int foodLevel = MAX_FOOD;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = Math.max(0, Math.min(foodLevel, MAX_FOOD));
        this.saturationLevel = Math.min(saturationLevel, this.foodLevel);
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    /** Adds the nutrition; saturation grows by nutrition * modifier * 2 and never exceeds the food level. */
    public void eat(int nutrition, float saturationModifier) {
        foodLevel = Math.max(0, Math.min(foodLevel + nutrition, MAX_FOOD));
        saturationLevel = Math.max(0.0F, Math.min(saturationLevel + nutrition * saturationModifier * 2.0F, foodLevel));
    }
}
