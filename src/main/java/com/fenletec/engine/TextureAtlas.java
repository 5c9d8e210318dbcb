/*
 * Packs rectangles of 4-byte pixels into one 1024x1024 RGBA buffer using a binary tree of free
 * regions, then uploads that buffer as a single OpenGL texture. allocate finds a free leaf big
 * enough, copies the pixels to its top-left corner and splits the leftover space into two child
 * nodes; the returned Tutorial carries that corner. upload must come after the last allocate,
 * since it releases the pixel buffer.
 */
package com.fenletec.engine;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

import com.fenletec.engine.Tutorial;

public final class TextureAtlas
{
	/**
	 * 1024*1024*4 = 4,194,304 bytes, one RGBA quad per atlas texel, row after row.
	 */
	private ByteBuffer pixels;
	/**
	 * Index 0 is the root; each node's focusIndex and pressIndex hold the list indexes of its two
	 * children.
	 */
	private ArrayList nodes; // packing nodes
	
	public int textureId; // opengl id of texture
	
	
	public TextureAtlas()
	{
		pixels = ByteBuffer.allocateDirect(1024 * 1024 * 4);
		
		nodes = new ArrayList();
		
		nodes.add(new UnitManager());
		
		textureId = -1;
	}
	

	public final Tutorial allocate(int imgWidth, int imgHeight, int dataWidth, int dataHeight, int stride, int channels, ByteBuffer data)
	{
		return insert(0, imgWidth, imgHeight, dataWidth, dataHeight, stride, channels, data);
	}
	
	
	// x, y and data are where the image data is currently located
	// eg if packing multiple images together within the argument 'data'
	private Tutorial insert(int nodeIndex, int imgWidth, int imgHeight, int dataWidth, int dataHeight, int stride, int channels, ByteBuffer data)
	{
		UnitManager node;
		Tutorial found;
		int newNodeIndex;
		
		// A node with both child indexes set is already split: search the first child fully, and
		// only if nothing fits there move on to the second. The loop stops at a node where either
		// index is -1.
		while (((node = (UnitManager)nodes.get(nodeIndex)).focusIndex != -1) && (node.pressIndex != -1))
		{
			if (((found = insert(node.focusIndex, imgWidth, imgHeight, dataWidth, dataHeight, stride, channels, data)) != null))
				return found;
			
			nodeIndex = node.pressIndex;
		}
		
		// An occupied leaf takes nothing more, and a leaf smaller than the image in either
		// dimension cannot hold it; null sends the search back to the caller's next branch.
		if (node.isDragging)
			return null;
			
		if ((node.worldWidth < dataWidth) || (node.worldHeight < dataHeight))
			return null;
			
		// should 100% fit at this point
		if ((node.worldWidth == dataWidth) && (node.worldHeight == dataHeight))
		{
			node.isDragging = true;
			
			copyRect(data, imgWidth, imgHeight, stride, pixels, node.minX, node.minY, 1024, dataWidth, dataHeight);
			
			return new Tutorial(node.minX, node.minY);
		}
		
		// otherwise make a new node set
		
		// split either horizontally or vertically
		newNodeIndex = nodes.size();
		
		// above
		UnitManager node1 = new UnitManager();
		
		nodes.add(newNodeIndex, node1);
		
		node.focusIndex = newNodeIndex;
		
		// below
		UnitManager node2 = new UnitManager();
		
		nodes.add(newNodeIndex + 1, node2);
		
		node.pressIndex = newNodeIndex + 1;
		
		
		// The cut runs along the larger leftover. E.g. a 100x50 node given a 30x20 image has 70
		// spare across and 30 down, so node1 becomes the 30x30 area under the image and node2 the
		// 70x50 strip to its right. Otherwise node1 is the strip right of the image, as tall as
		// it, and node2 the full-width area below.
		if ((node.worldWidth - dataWidth) > (node.worldHeight - dataHeight))
		{
			node1.minX = node.minX;
			node1.minY = node.minY + dataHeight;
			node1.maxX = node.minX + dataWidth - 1;
			node1.maxY = node.maxY;
			
			node2.minX = node.minX + dataWidth;
			node2.minY = node.minY;
			node2.maxX = node.maxX;
			node2.maxY = node.maxY;
		}
		else
		{
			node1.minX = node.minX + dataWidth;
			node1.minY = node.minY;
			node1.maxX = node.maxX;
			node1.maxY = node.minY + dataHeight - 1;
			
			node2.minX = node.minX;
			node2.minY = node.minY + dataHeight;
			node2.maxX = node.maxX;
			node2.maxY = node.maxY;
		}
		
		node1.worldWidth = node1.maxX - node1.minX + 1;
		node1.worldHeight = node1.maxY - node1.minY + 1;
		
		node2.worldWidth = node2.maxX - node2.minX + 1;
		node2.worldHeight = node2.maxY - node2.minY + 1;
		
		// Later searches never read this flag here, because both child indexes are now set.
		node.isDragging = true;
		
		copyRect(data, imgWidth, imgHeight, stride, pixels, node.minX, node.minY, 1024, dataWidth, dataHeight);
		
		return new Tutorial(node.minX, node.minY);
	}
	
	
	private static void copyRect(ByteBuffer srcBuffer, int imgWidth, int imgHeight, int srcStride, ByteBuffer dstBuffer, int dstX,
			int dstY, int dstStride, int dataWidth, int dataHeight)
	{
		byte[] pixel;
		
		pixel = new byte[4];
		
		for (int x = 0; x < dataWidth; x++)
		{
			for (int y = 0; y < dataHeight; y++)
			{
				// imgWidth and imgHeight act as the x and y origin in the source, as the comment
				// above insert says; srcStride counts pixels and each pixel is read as 4 bytes.
				srcBuffer.position(((imgWidth + x + (imgHeight + y) * srcStride) * 4));
				
				pixel[0] = srcBuffer.get();
				pixel[1] = srcBuffer.get();
				pixel[2] = srcBuffer.get();
				pixel[3] = srcBuffer.get();
				
				// Shifting by 10 multiplies the row by 1024, the atlas width; e.g. dstX 10, dstY
				// 2, x = y = 0 gives (10 + 2048) * 4 = 8232.
				dstBuffer.position(((dstX + x + ((dstY + y) << 10)) * 4));
				
				dstBuffer.put(pixel);
			}
		}
	}
	
	
	// creates opengl texture from the texture atlas
	public final void upload(int channels)
	{
		Log.write("flushing " + channels);
		
		textureId = GL11.glGenTextures();
		
		Texture2.bind(textureId);
		
		// glTexImage2D reads from the buffer's position, which copyRect left elsewhere.
		pixels.position(0);
		
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 1024, 1024, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        
        // Dropping the reference lets the direct buffer be reclaimed; any allocate after this
        // fails on the null buffer.
        pixels = null;
        
        System.gc();
        
        Log.write("flushing done");
	}
}
