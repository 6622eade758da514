// Stand-in for Minecraft 1.21.11's class_8080 (entity/LimbAnimator): plain, called members only.
package net.minecraft;

public class class_8080 {
    private float lastSpeed, speed, pos;

    /** One tick of walking at the given speed (0..1). */
    public void update(float target) {
        lastSpeed = speed;
        // The 0.4 blend is fixed here; the game's update takes the multiplier as an argument.
        speed += (target - speed) * 0.4F;
        pos += speed;
    }

    public float method_48570(float delta) { return Math.min(class_3532.method_16439(delta, lastSpeed, speed), 1.0F); } // getSpeed
    public float method_48572(float delta) { return pos - speed * (1.0F - delta); } // getPos
}
