package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world map's tiles and the screen-sized back buffer they are drawn into. A map file is read
 * as BattleScreen.loadMap reads one: width and height, a byte, then a byte a tile. The low seven
 * bits of a tile are its frame in /mappic_<map>.png, 0 drawing nothing; the high bit blocks it.
 * The battle draws into the same buffer and sets refresh, so the map is drawn again.
 */
public final class Scene {

    public final Image[] bufferImages = {Image.createImage(240, 320)};
    public final Graphics[] bufferGraphics = {bufferImages[0].getGraphics()};
    public boolean refresh = true;

    private byte[] tiles = new byte[0];
    private int width;
    private int height;
    private String sheet;

    public int tileFrame(byte tile) {
        return tile & 0x7F;
    }

    void load(int map) {
        try {
            DataInputStream in = new DataInputStream(Res.class.getResourceAsStream("/map/" + map + ".dat"));
            this.width = in.readInt();
            this.height = in.readInt();
            in.readByte();
            this.tiles = new byte[this.width * this.height];
            in.readFully(this.tiles);
            in.close();
        } catch (Exception e) {
            this.width = 0;
            this.height = 0;
        }
        this.sheet = "/mappic_" + map;
        Res.loadTiles(this.sheet, 16, 16);
        this.refresh = true;
    }

    /**
     * The tile index of (x, y), or -1 off the map.
     */
    int indexOf(int x, int y) {
        return x < 0 || y < 0 || x >= this.width || y >= this.height ? -1 : y * this.width + x;
    }

    boolean blocked(int index) {
        return this.tiles[index] < 0;
    }

    void draw(Graphics g) {
        if (this.refresh) {
            this.refresh = false;
            Graphics buffer = this.bufferGraphics[0];
            buffer.setClip(0, 0, 240, 320);
            buffer.setColor(0);
            buffer.fillRect(0, 0, 240, 320);
            Sprite tileSheet = Res.sprite(this.sheet);
            for (int i = 0; tileSheet != null && i < this.tiles.length; i++) {
                int frame = this.tileFrame(this.tiles[i]);
                if (frame > 0) {
                    tileSheet.drawFrame(buffer, frame, (i % this.width) * 16, (i / this.width) * 16);
                }
            }
        }
        g.drawImage(this.bufferImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
