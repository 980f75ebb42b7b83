/*
 * Holds a ring of two same-size FrameTextures, with index marking the current one. nextIndex
 * advances the index modulo the ring size, and getPreviousTextureId reads the entry just before
 * it, so a caller can draw into the current framebuffer while sampling the other texture. resize
 * rebuilds the ring with initialized textures, and releaseAll empties it and sets the index back
 * to 0.
 */
package cn.beltevo.slamtexture.render;

import cn.beltevo.slamtexture.waaaaahhh.entity.FrameTexture;

import java.util.ArrayList;
import java.util.List;

public class FrameTextureRing {

    private int width = -1;
    private int height = -1;
    private int index = 0;
    private final List<FrameTexture> textures = new ArrayList<>();

    /**
     * With two textures the index goes 0, 1, 0, 1 and so on; on an empty ring it stays 0.
     */
    public int nextIndex(){
        if(textures.size() == 0){
            index = 0;
        }else {
            index += 1;
            index %= textures.size();
        }
        return index;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getCurrentTextureId(){
        return textures.get(index).getTextureId();
    }

    public int getCurrentFrameBufferId(){
        return textures.get(index).getFrameBufferId();
    }

    public List<FrameTexture> getTextures(){
        return textures;
    }

    /**
     * Wraps around: at index 0 with two textures, the previous entry is 1.
     */
    public int getPreviousTextureId() {
        int previous = index-1;
        if(previous<0){
            previous += textures.size();
        }
        return textures.get(previous).getTextureId();
    }

    /**
     * releaseAll clears the list first, so the ring always ends up with exactly two textures, with
     * indices 0 and 1 matching the new entries.
     */
    public void resize(int width,int height) {
        releaseAll();
        this.width = width;
        this.height = height;
        //create
        for(int i=0;i<2;i++){
            textures.add(FrameTexture.newInstance(width, height));
            textures.get(i).glInit();
        }
    }


    public void releaseAll() {
        for(int i = 0;i<textures.size();i++){
            releaseTexture(textures.get(i));
        }
        // Resetting the index keeps it inside the rebuilt ring.
        index = 0;
        textures.clear();
    }

    private void releaseTexture(FrameTexture texture) {
        if (texture != null) {
            texture.glRelease();
        }
    }
}
