/**
 * Shared constants: two values in 20.12 fixed point (50 and 2 shifted left by 12), two delays
 * passed through MathUtil.scale, and four tables of five x,y pairs each.
 */
public interface LayoutConstants {
    int speedFixed = 50 << 12;
    int accelFixed = 2 << 12;
    int timeoutMs = MathUtil.scale(3500);
    int shortDelayMs = MathUtil.scale(500);
    int[][] anchorOffsets = {{52, 73}, {66, 102}, {101, 80}, {150, 97}, {149, 120}};
    int[][] leftOffsets = {{109, 88}, {132, 93}, {144, 108}, {121, 115}, {83, 112}};
    int[][] rightOffsets = {{50, 87}, {72, 105}, {102, 67}, {91, 94}, {140, 87}};
    int[][] centerOffsets = {{109, 71}, {83, 77}, {80, 105}, {97, 113}, {122, 90}};
}
