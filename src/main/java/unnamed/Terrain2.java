package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Terrain2 {
	public byte[] heightmap;//terrain
	public byte[] texture = new byte[128*128];
	public byte[] lightmap;
	public int size;
	private int sizeMask;

    // load heightmap from a resource file
    public final void loadHeightmap(String fname, int scale)
    {
    	DataInputStream is = null;
    	try {
    		is = new DataInputStream(getClass().getResourceAsStream(fname));
    		// The first byte stores size minus one, so 255 means 256.
    		int size = is.read() + 1;
    		
    		is.read();//ignore byte
    		// Resets the random seed as a side effect, and grows the arrays for a size above 128.
    		setSizeAndSeed(size, 2603);
    		for (int x=0; x < size; x++) {
    			for (int y=0; y < size; y++) {
    				int idx = x * size + y;
    				int val = is.read();
    				val = val * scale;
    				// Height is scaled in 12-bit fixed point; scale 4096 keeps the raw value, 8192
    				// doubles it.
    				val = val >> 12;
    				heightmap[idx] = (byte)val;
    			}
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			is.close();
    		} catch (Exception e) {
    		}
    	}
    	
    	System.gc();
    }
    
    // load tile types from a resource file
    public final void loadTexture(String fname)
    {
    	DataInputStream is = null;
    	try {
    		is = new DataInputStream(getClass().getResourceAsStream(fname));
    		int _size = is.read() + 1;
    		
    		is.read();//ignore byte
    		// Texture must match the current heightmap size or nothing is loaded.
    		if (_size != size) {
    			System.out.println("ERROR> Texture size doesn't match heightmap size");
    			return;
    		}
    		byte[] textures = new byte[_size*_size];
    		for (int x=0; x < _size; x++) {
    			for (int y=0; y < _size; y++) {
    				int idx = x * _size + y;
    				int val = is.read();
    				textures[idx] = (byte)val;
    			}
    		}
    		
    		buildTiles(textures);
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			is.close();
    		} catch (Exception e) {
    		}
    	}

    	System.gc();
    }

    // returns a random integer between 0 and num_values-1
    private int rnd(int num_values)
    {
        // Scales a 31-bit value into 0..num_values-1 using long math to avoid overflow; a rand()
        // of exactly 0x7fffffff would yield num_values itself.
        return (int) ((((long) rand())*((long) num_values))/0x7fffffffL);
    }

    // a "quick and dirty" linear congruential random number generator
    private int seed;
    private int rand()
    {
        // Masking to 31 bits keeps the seed non-negative, so rnd never sees a negative value.
        seed=(int)(1103515245L*(long)seed+12345L)&0x7fffffff;
        return seed;
    }

    private void smoothWrapped(float blend_ratio)
    {
        // row
        {
        	float inv_blend_ratio =  1.0f - blend_ratio;
        	for (int j=0; j < size; j++) {
        		int rowOffset = j * size;
        		// Starts from the row's last cell so the first cell blends with its wrapped
        		// neighbour; the blend runs left to right, carrying the previous smoothed value
        		// forward.
        		int val = (int)heightmap[rowOffset + size - 1] & 0xff;
        		for (int i=0; i < size; i++) {
        			val = (int)(blend_ratio * val + inv_blend_ratio * ((int)heightmap[rowOffset + i] & 0xff));
        			heightmap[rowOffset + i] = (byte)val;
       			}
        	}
        }
        // column
        {
        	float inv_blend_ratio =  1.0f - blend_ratio;
        	for (int i=0; i < size; i++) {
        		// Seeds each column with its bottom cell so the top cell blends across the wrap,
        		// mirroring the row pass.
        		int rowOffset = (size - 1) * size;
        		int val = (int)heightmap[rowOffset + i] & 0xff;
        		for (int j=0; j < size; j++) {
        			rowOffset = j * size;
        			val = (int)(blend_ratio * val + inv_blend_ratio * ((int)heightmap[rowOffset + i] & 0xff));
        			heightmap[rowOffset + i] = (byte)val;
        		}
        	}
        }
    }

    // normalize all heights to be between 0 and 255
    private void normalize(int add)
    {
    	int min = 255;
    	int max = 0;

    	int len = size * size;
    	for (int i=len-1; i>=0; i--) {
    		int val = (int)heightmap[i] & 0xff;
    		if (val < min) min = val;
    		if (val > max) max = val;
    	}
    	
    	// Raising the floor by add clamps the lowest heights to 0, flattening valleys; if max
    	// equals min2 the scale divides by zero.
    	int min2 = min+add;
    	float scale = 255.0f/(max-min2);
    	
    	for (int i=len-1; i>=0; i--) {
    		int val = (int)heightmap[i] & 0xff;
    		// Values above max never occur, so results stay 0..255 after clamping negatives.
    		val = (int)((val-min2)*scale);
        	if (val < 0) val = 0;
   			heightmap[i] = (byte)val;
      	}
    }

    public final void setSizeAndSeed(int s, int seed)
    {
        size=s;
        this.seed=seed;
        sizeMask = size-1;
        if (heightmap.length < size*size) {
            heightmap = new byte[size*size];
            texture = new byte[size*size];
        }
    }
    
    public Terrain2() {
        heightmap = new byte[128*128];
    }
    
    public final void generateTexture()
    {
        byte[] textures = new byte[size*size];
    
        // Pauses before generating; the reason is not shown here.
        Game2.sleep(10000L);

        int h1, h2, h3, h4;
        
        int maxHeightDiff = 0;
        
        for (int j=0; j<size; j++) {
        	for (int i=0; i<size; i++) {

        		// fetch 4 neighboring height entries (wrapping around the heightfield)
        		h1 = (int)heightmap[i+j*size] & 0xff;
        		// Wrapping with sizeMask is only correct when size is a power of two; other sizes
        		// index wrong cells.
        		h2 = (int)heightmap[((i+1)&sizeMask)+j*size] & 0xff;
        		h3 = (int)heightmap[((i+1)&sizeMask)+((j+1)&sizeMask)*size] & 0xff;
        		h4 = (int)heightmap[i+((j+1)&sizeMask)*size] & 0xff;
        		
        		// determine highest heightdiff
        		maxHeightDiff = Game2.max4(h1,h2,h3,h4) - Game2.min4(h1,h2,h3,h4);
        		
        		// Thresholds on the steepest corner difference: above 15 gives type 2, above 5
        		// type 1, else type 0.
        		if (maxHeightDiff > 15) {
        			textures[i+j*size] = 0x02;
        		} else if (maxHeightDiff > 5) {
        			textures[i+j*size] = 0x01;
        		} else {
        			textures[i+j*size] = 0x00;
        		}
        	}
        }

        buildTiles(textures);

        System.gc();
    }

	// choose a tile for each cell from the lowest type found around each of its four corners
	private void buildTiles(byte[] textures) {
        int min = 0;
        int min2 = 0;
        int min3 = 0;
        int min4 = 0;
        int lowest = 0;

        for (int x=0; x<size; x=x+1) {
        	for (int y=0; y<size; y=y+1) {
        		// Bytes are masked to 0..255 here, but the neighbour reads below are signed; tile
        		// types are expected to stay small and non-negative.
        		min = min2 = min3 = min4 = textures[x+y*size] & 0xff;
        		
        		if (min == 0) {
        	   		texture[x+y*size] = 0;
        		} else {
        			// corners: top-left, top-right, bottom-right, bottom-left (wrapping around)
        			min = Math.min(Math.min(min, textures[((x-1+size)&sizeMask) + ((y-1+size)&sizeMask)*size]), textures[x + ((y-1+size)&sizeMask)*size]);
        			min = Math.min(min, textures[((x-1+size)&sizeMask) + y*size]);
        			min2 = Math.min(Math.min(min2, textures[x + ((y-1+size)&sizeMask)*size]), textures[((x+1)&sizeMask) + ((y-1+size)&sizeMask)*size]);
        			min2 = Math.min(min2, textures[((x+1)&sizeMask) + y*size]);
        			min3 = Math.min(Math.min(min3, textures[((x+1)&sizeMask) + y*size]), textures[((x+1)&sizeMask) + ((y+1)&sizeMask)*size]);
        			min3 = Math.min(min3, textures[x + ((y+1)&sizeMask)*size]);
        			min4 = Math.min(Math.min(min4, textures[x + ((y+1)&sizeMask)*size]), textures[((x-1+size)&sizeMask) + ((y+1)&sizeMask)*size]);
        			min4 = Math.min(min4, textures[((x-1+size)&sizeMask) + y*size]);

        			// All four corners agree, so the cell is a plain tile at index min*15 (types
        			// 0, 15, 30).
        			if ((min == min2) && (min == min3)&&(min==min4)) {
        				texture[x+y*size] = (byte)(min*15);
        			} else {
        				int type = 0;
        				
        				// Starts at the highest expected type (2) so the first corner always
        				// sets lowest; type counts how many corners share the lowest value.
        				lowest = 2;
        				if (min <= lowest) {
        					if (min==lowest) {
        						type++;
        					} else {
        						type = 1;
        					}
        					lowest = min;
        				}
        				
        				if (min2 <= lowest) {
        					if (min2==lowest) {
        						type++;
        					} else {
        						type = 1;
        					}
        					lowest = min2;
        				}
        				if (min3 <= lowest) {
        					if (min3==lowest) {
        						type++;
        					} else {
        						type = 1;
        					}
        					lowest = min3;
        				}
        				if (min4 <= lowest) {
        					if (min4==lowest) {
        						type++;
        					} else {
        						type = 1;
        					}
        					lowest = min4;
        				}
        				
        				// One low corner picks a corner tile 1..4, two pick an edge or diagonal
        				// 5..10, three pick 11..14 by which corner is higher.
        				if (type == 1) {
        					if (min == lowest) {
        						type = 1;
        					} else if (min2 == lowest) {
        						type = 2;
        					} else if (min3 == lowest) {
        						type = 3;
        					} else if (min4 == lowest) {
        						type = 4;
        					}
        				} else if (type == 2) {
        					if (min == lowest && min2 == lowest) {
        						type = 5;
        					} else if (min2 == lowest && min3 == lowest) {
        						type = 6;
        					} else if (min3 == lowest && min4 == lowest) {
        						type = 7;
        					} else if (min4 == lowest && min == lowest) {
        						type = 8;
        					} else if (min == lowest && min3 == lowest) {
        						type = 9;
        					} else if (min2 == lowest && min4 == lowest) {
        						type = 10;
        					}
        				} else if (type == 3) {
        					if (min3 != lowest) {
        						type = 11;
        					} else if (min4 != lowest) {
        						type = 12;
        					} else if (min != lowest) {
        						type = 13;
        					} else if (min2 != lowest) {
        						type = 14;
        					}
        				}
        				// Each base type owns a block of 15 tile indices; e.g. lowest 1 and type 6
        				// gives 21.
        				texture[x+y*size] = (byte)(type+lowest*15);
        			}
        		}
        	}
        }
	}

	
    public final void addFaults(int numFaultLines, float start_magnitude, float end_magnitude)
    {
        // make sure heightmap is clear
        for(int i = 0; i < size * size; i++)
            heightmap[i] = 0;
    
        // add the faults
        for(int z = 0; z < numFaultLines; z++)
        {
            // pick 2 random points on the map
            int x1 = rnd(size);
            int y1 = rnd(size);
            int x2 = rnd(size);
            int y2 = rnd(size);
            
            // determine the local variables
            int deltaX = x2 - x1;
            int deltaY = y2 - y1;            
            int magnitudeDenom = numFaultLines;
            int magnitudeNumer = magnitudeDenom - z;
            // Fraction falls from 1 toward 1/numFaultLines, so the first fault uses end_magnitude
            // and later ones approach start_magnitude: large faults first, finer ones later.
            float magnitude = magnitudeNumer / (float) magnitudeDenom;
            int height = (int) (start_magnitude + magnitude * (end_magnitude - start_magnitude));
      
            // for each point on the heightmap, determine which side of the line its on
            // and modify the heightmap if necessary
            for(int x = 0; x < size; x++)
                for(int y = 0; y < size; y++)
                    if(deltaX * (y - y1) - (x - x1) * deltaY > 0) {
                    	int val = (int)heightmap[y * size + x] & 0xff;
                    	// Clamps at 255 so the unsigned byte cannot wrap to a low height.
                    	if ((val + height) > 255)
                    		val = 255;
                    	else
                    		val = val + height;
                        heightmap[y * size + x] = (byte)val;
                    }
       
            // smooth height map no. 1
            if ((z & 7) == 7) {
                smoothHeights(16, .15f);
                //smooth out the rough edges
                smoothWrapped(.3f);
            }
        }
        
        // normalize the heightmap to be in the range 0 - 255
        normalize(4);
    }
    
    // go through all points on the heightmap and blend each value
    // with a random offset around zero
    private void smoothHeights(int range, float blend_ratio)
    {
        float inv_blend_ratio =  1.0f - blend_ratio;
        for (int j=0; j < size; j++) {
        	for (int i=0; i < size; i++) {
        		int idx = j*size + i;
        		int val = (int)heightmap[idx] & 0xff;
        		// Pulls each height toward a random offset in about -range/2..range/2, then clamps
        		// to a byte.
        		val = (int)(blend_ratio * (rnd(range) - (range>>1)) + inv_blend_ratio * val);
                if (val<0) val=0;
                else if (val>255) val=255;
        		heightmap[idx] = (byte)val;
        	}
        }
    }
}
