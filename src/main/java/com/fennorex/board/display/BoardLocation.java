package com.fennorex.board.display;

import com.fennorex.board.BoardPoint;
import com.fennorex.data.player.PlayerData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.util.Vector;

/**
 * Where a board is. Its item frames fill the blocks between the two corners (the blocks in front of
 * the faces they hang on) and face direction; down is the image's down as the player sees it.
 */
public class BoardLocation implements IBoardLocation {

    private static final int FRAME_PIXELS = 128;

    private final WorldLocation firstLocation;
    private final WorldLocation secondLocation;
    private final WorldDirection direction;
    private final WorldDirection down;
    private final WorldDirection right;
    private final double distance;
    private final boolean invisible;
    private final boolean glow;
    private final int width;
    private final int height;
    private final int frameRotation;
    private final int[] min = new int[3];
    private final int[] max = new int[3];
    /**
     * The image's top-left corner, on the face the frames hang on.
     */
    private final double[] corner = new double[3];
    private final WorldLocation center;
    private final IBoardFrame[] boardFrames;

    public BoardLocation(WorldLocation firstLocation, WorldLocation secondLocation, WorldDirection direction,
                         WorldDirection down, double distance, boolean invisible, boolean glow) {
        this.firstLocation = firstLocation;
        this.secondLocation = secondLocation;
        this.direction = direction;
        this.down = down;
        this.distance = distance;
        this.invisible = invisible;
        this.glow = glow;
        this.right = cross(direction, down);

        int[] first = {floor(firstLocation.getX()), floor(firstLocation.getY()), floor(firstLocation.getZ())};
        int[] second = {floor(secondLocation.getX()), floor(secondLocation.getY()), floor(secondLocation.getZ())};
        int[] n = vector(direction), r = vector(right), d = vector(down);
        int[] origin = new int[3];
        int across = 0, along = 0;
        for (int a = 0; a < 3; a++) {
            min[a] = Math.min(first[a], second[a]);
            max[a] = Math.max(first[a], second[a]);
            // The top-left frame is the block furthest left and up; on the axis the frames face
            // away from, the face they hang on is the far side of their block.
            boolean fromMax = r[a] < 0 || d[a] < 0;
            origin[a] = fromMax ? max[a] : min[a];
            corner[a] = fromMax || n[a] < 0 ? max[a] + 1 : min[a];
            across += Math.abs(r[a]) * (max[a] - min[a]);
            along += Math.abs(d[a]) * (max[a] - min[a]);
        }
        width = across + 1;
        height = along + 1;
        frameRotation = rotation(direction, down);

        String world = firstLocation.getWorld();
        center = new WorldLocation(world, (min[0] + max[0] + 1) / 2.0, (min[1] + max[1] + 1) / 2.0, (min[2] + max[2] + 1) / 2.0);

        // Row by row from the top-left, each frame showing the image part at its pixel offset.
        boardFrames = new IBoardFrame[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                WorldLocation location = new WorldLocation(world, origin[0] + i * r[0] + j * d[0],
                        origin[1] + i * r[1] + j * d[1], origin[2] + i * r[2] + j * d[2]);
                boardFrames[j * width + i] = new BoardFrame(location, direction, i * FRAME_PIXELS, j * FRAME_PIXELS,
                        glow, invisible, frameRotation);
            }
        }
    }

    /**
     * Reads what saveToConfig wrote.
     */
    public BoardLocation(ConfigurationSection section) {
        this(new WorldLocation(section.getString("firstlocation").split(":")),
                new WorldLocation(section.getString("secondlocation").split(":")),
                WorldDirection.valueOf(section.getString("direction").toUpperCase()),
                WorldDirection.valueOf(section.getString("down").toUpperCase()),
                section.getDouble("distance"), section.getBoolean("invisible"), section.getBoolean("glow"));
    }

    public void saveToConfig(ConfigurationSection section) {
        section.set("firstlocation", firstLocation.toString());
        section.set("secondlocation", secondLocation.toString());
        section.set("direction", direction.name().toLowerCase());
        section.set("down", down.name().toLowerCase());
        section.set("distance", distance);
        section.set("invisible", invisible);
        section.set("glow", glow);
    }

    /**
     * The facing whose unit vector is direction x down: the player's right when the image's down
     * is down.
     */
    private static WorldDirection cross(WorldDirection direction, WorldDirection down) {
        int[] n = vector(direction), d = vector(down);
        int[] c = {n[1] * d[2] - n[2] * d[1], n[2] * d[0] - n[0] * d[2], n[0] * d[1] - n[1] * d[0]};
        for (WorldDirection candidate : WorldDirection.values()) {
            if (Arrays.equals(vector(candidate), c)) return candidate;
        }
        return direction;
    }

    /**
     * Item frame rotation that shows a map upright for this down. Walls need none. At rotation 0 a
     * map's top points north on a floor and south on a ceiling, and each step turns it a quarter
     * clockwise as seen from the front: clockwise from above on a floor, from below on a ceiling.
     */
    private static int rotation(WorldDirection direction, WorldDirection down) {
        if (direction != WorldDirection.UP && direction != WorldDirection.DOWN) return 0;
        boolean floor = direction == WorldDirection.UP;
        WorldDirection top = floor ? WorldDirection.NORTH : WorldDirection.SOUTH;
        int rotation = 0;
        while (top != down.opposite() && rotation < 4) {
            top = floor ? top.right() : top.left();
            rotation++;
        }
        return rotation % 4;
    }

    private static int[] vector(IDirection direction) {
        return new int[]{(int) direction.getX(), (int) direction.getY(), (int) direction.getZ()};
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static double dot(double[] a, int[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * The location less the image corner, or null in another world.
     */
    private double[] fromCorner(Location location) {
        if (location.getWorld() == null || !location.getWorld().getName().equals(firstLocation.getWorld())) return null;
        return new double[]{location.getX() - corner[0], location.getY() - corner[1], location.getZ() - corner[2]};
    }

    @Override
    public ILocation getFirstLocation() {
        return firstLocation;
    }

    @Override
    public ILocation getSecondLocation() {
        return secondLocation;
    }

    @Override
    public ILocation getCenter() {
        return center;
    }

    @Override
    public IDirection getDirection() {
        return direction;
    }

    @Override
    public IDirection getDown() {
        return down;
    }

    @Override
    public IDirection getRight() {
        return right;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    @Override
    public boolean getInvisible() {
        return invisible;
    }

    @Override
    public boolean getGlow() {
        return glow;
    }

    @Override
    public int getFrameRotation() {
        return frameRotation;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getPixelWidth() {
        return width * FRAME_PIXELS;
    }

    @Override
    public int getPixelHeight() {
        return height * FRAME_PIXELS;
    }

    @Override
    public IBoardFrame[] getBoardFrames() {
        return boardFrames;
    }

    /**
     * Boards overlap when they face the same way in the same world and share a block, so frames
     * on other faces of a block may belong to another board.
     */
    @Override
    public boolean overlaps(IBoardLocation otherLocation) {
        ILocation first = otherLocation.getFirstLocation();
        ILocation second = otherLocation.getSecondLocation();
        if (!first.getWorld().equals(firstLocation.getWorld()) || otherLocation.getDirection() != direction) return false;
        double[] a = {first.getX(), first.getY(), first.getZ()};
        double[] b = {second.getX(), second.getY(), second.getZ()};
        for (int i = 0; i < 3; i++) {
            int otherMin = floor(Math.min(a[i], b[i]));
            int otherMax = floor(Math.max(a[i], b[i]));
            if (otherMax < min[i] || otherMin > max[i]) return false;
        }
        return true;
    }

    @Override
    public List<PlayerData> getPlayersInDistance(Collection<PlayerData> players) {
        List<PlayerData> inDistance = new ArrayList<>();
        for (PlayerData playerData : players) {
            if (playerData.isCleared()) continue;
            Location location = playerData.getPlayer().getLocation();
            if (location.getWorld() == null || !location.getWorld().getName().equals(center.getWorld())) continue;
            double dx = location.getX() - center.getX();
            double dy = location.getY() - center.getY();
            double dz = location.getZ() - center.getZ();
            if (dx * dx + dy * dy + dz * dz <= distance * distance) inDistance.add(playerData);
        }
        return inDistance;
    }

    /**
     * How far the player's eyes are in front of the board's face, or null when they are not in
     * front of it.
     */
    @Override
    public Double distanceFromPlayerOnAxis(PlayerData playerData) {
        double[] eye = fromCorner(playerData.getEyeLocation());
        if (eye == null) return null;
        double inFront = dot(eye, vector(direction));
        return inFront > 0 ? inFront : null;
    }

    /**
     * The pixel where the player's eye ray meets the board's face, or null when it misses.
     */
    @Override
    public BoardPoint getBoardPoint(PlayerData playerData) {
        Location eyeLocation = playerData.getEyeLocation();
        double[] eye = fromCorner(eyeLocation);
        if (eye == null) return null;
        Vector look = eyeLocation.getDirection();
        double[] ray = {look.getX(), look.getY(), look.getZ()};
        int[] n = vector(direction);
        double inFront = dot(eye, n);
        double towards = -dot(ray, n);
        if (inFront <= 0 || towards <= 0) return null;
        double t = inFront / towards;
        double[] hit = {eye[0] + t * ray[0], eye[1] + t * ray[1], eye[2] + t * ray[2]};
        double x = dot(hit, vector(right)) * FRAME_PIXELS;
        double y = dot(hit, vector(down)) * FRAME_PIXELS;
        if (x < 0 || y < 0 || x >= getPixelWidth() || y >= getPixelHeight()) return null;
        return new BoardPoint(x, y);
    }

    /**
     * Equal frames are equal, as they are used as map keys.
     */
    private static final class BoardFrame implements IBoardFrame {

        private final ILocation location;
        private final IDirection direction;
        private final int x;
        private final int y;
        private final boolean glow;
        private final boolean invisible;
        private final int rotation;

        private BoardFrame(ILocation location, IDirection direction, int x, int y, boolean glow, boolean invisible, int rotation) {
            this.location = location;
            this.direction = direction;
            this.x = x;
            this.y = y;
            this.glow = glow;
            this.invisible = invisible;
            this.rotation = rotation;
        }

        @Override
        public ILocation getLocation() {
            return location;
        }

        @Override
        public IDirection getDirection() {
            return direction;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public boolean getGlow() {
            return glow;
        }

        @Override
        public boolean getInvisible() {
            return invisible;
        }

        @Override
        public int getRotation() {
            return rotation;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BoardFrame)) return false;
            BoardFrame other = (BoardFrame) o;
            return location.equals(other.location) && direction == other.direction && x == other.x && y == other.y
                    && glow == other.glow && invisible == other.invisible && rotation == other.rotation;
        }

        @Override
        public int hashCode() {
            return Objects.hash(location, direction, x, y, glow, invisible, rotation);
        }
    }
}
