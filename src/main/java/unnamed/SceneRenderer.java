/*
 * Keeps one M3G World and draws each frame by re-enabling pooled meshes rather than creating new
 * ones. initScene runs first, building a background that clears only depth, a white ambient light,
 * a 200-quad batch mesh in carMeshes slot 0 and 210 particle quads. Per frame, beginRender hides
 * every pooled mesh and binds Graphics3D; acquireCarMesh, drawCarSprite, drawQuads and updateBatch
 * show the meshes they need; endRender renders the world and releases the target. All fields are
 * static, so scratch arrays and pool cursors are shared by every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class SceneRenderer {
	public static Graphics3D graphics3D;
	/**
	 * Blending applied for layerFlags bit 1 by acquireCarMesh and applyLayerStyle.
	 */
	public static int alphaBlend = CompositingMode.ALPHA;
	private static Background background;
	private static Mesh primaryOverlay;
	private static Mesh secondaryOverlay;
	private static Mesh tertiaryOverlay;
	/**
	 * Slot 0 is the batch mesh shown by updateBatch; slots 1 to 99 hold model meshes tagged with
	 * their model id as user ID. Filled slots form a gap-free prefix, as new meshes are only made
	 * at the first null slot a search meets.
	 */
	private static Mesh carMeshes[];
	private static Mesh particleMeshes[];
	/**
	 * Reset by beginRender and only moved forward by emitParticle, the same way carMeshCursor is
	 * by acquireCarMesh.
	 */
	private static int particleCursor;
	private static int carMeshCursor;
	private static int stripIndices[];
	private static int stripLengths[];
	private static short quadPositions[];
	private static short quadTexCoords[];
	private static Light light;
	private static PerspectiveCamera activeCamera;
	private static int transformScratch[];
	private static int matrixScratch[];
	private static World world;
	private static SceneTransform tempTransform = new SceneTransform();
	private static TriangleStripArray quadStrip;
	private static TriangleStripArray batchStrip;
	private static VertexBuffer batchVertices;
	private static VertexArray batchTexCoords;
	private static VertexArray batchPositions;
	private static int batchIndices[];
	private static short batchPositionData[];
	private static short batchTexData[];
	private static int batchCount;
	/**
	 * Set after the first updateBatch binds a texture; later texture set ids passed to it do not
	 * change that texture.
	 */
	private static boolean appearanceReady = false;
	private static final int rotation[] = new int[4];

	public static void initScene() {
		// The batch buffers must exist before the slot-0 mesh below is built from batchVertices
		// and batchStrip.
		initBuffers(200);
		background = new Background();
		background.setColorClearEnable(false);
		background.setDepthClearEnable(true);
		light = new Light();
		light.setMode(Light.AMBIENT);
		light.setColor(0xffffffff);
		light.setIntensity(1.0F);
		initStrips();
		ensureBuffers();
		carMeshes = new Mesh[100];
		particleMeshes = new Mesh[210];
		world = new World();
		world.setBackground(background);
		world.addChild(light);
		Appearance appearance = new Appearance();
		CompositingMode compositingMode = new CompositingMode();
		compositingMode.setAlphaWriteEnable(true);
		compositingMode.setColorWriteEnable(true);
		appearance.setCompositingMode(compositingMode);
		appearance.setLayer(2);
		// beginRender hides slot 0 with the rest, but acquireCarMesh searches from 1, so only
		// updateBatch shows it again.
		Mesh mesh = new Mesh(batchVertices, batchStrip, appearance);
		carMeshes[0] = mesh;
		world.addChild(mesh);
		createParticlePool();
	}

	public static final void setBackgroundColor(int color) {
		background.setColor(color);
	}

	private static void ensureBuffers() {
		if (transformScratch == null) {
			transformScratch = new int[12];
			matrixScratch = new int[8];
		}
	}

	public static void beginRender(Graphics g) {
		if (primaryOverlay != null)
			primaryOverlay.setRenderingEnable(false);
		if (secondaryOverlay != null)
			secondaryOverlay.setRenderingEnable(false);
		if (tertiaryOverlay != null)
			tertiaryOverlay.setRenderingEnable(false);
		for (int i = 0; i < 100 && carMeshes[i] != null; i++)
			carMeshes[i].setRenderingEnable(false);
		carMeshCursor = 1;
		for (int i = 0; i < 210 && particleMeshes[i] != null; i++)
			particleMeshes[i].setRenderingEnable(false);
		particleCursor = 0;
		if (graphics3D == null)
			graphics3D = Graphics3D.getInstance();
		try {
			// true requests a depth buffer; an exception here is caught and the frame continues.
			graphics3D.bindTarget(g, true,
					Graphics3D.TRUE_COLOR | Graphics3D.DITHER);
		} catch (Exception e) {
		}
	}

	public static final void endRender() {
		graphics3D.render(world);
		graphics3D.releaseTarget();
	}

	public static void setActiveCamera(PerspectiveCamera camera) {
		// A camera with no SceneTransform gets the identity, as setTransform(null) resets the
		// node.
		Transform transform = null;
		if (camera.getTransform() != null)
			transform = camera.getTransform().transform;
		// Removing the old camera before addChild lets the same camera be passed again, since it
		// is detached before being re-added.
		if (activeCamera != null)
			world.removeChild(activeCamera.camera);
		world.addChild(camera.camera);
		world.setActiveCamera(camera.camera);
		camera.camera.setTransform(transform);
		activeCamera = camera;
	}

	public static final PerspectiveCamera getActiveCamera() {
		return activeCamera;
	}

	/**
	 * Reuses a hidden pooled mesh with the same model id, or builds one in the first empty slot.
	 * Only the first 100 slots are searched. If none of them is free the mesh is not drawn.
	 */
	public static void acquireCarMesh(int carModelId, SceneTransform transform,
			int textureSetId, int layerFlags) {
		// The first loop moves the shared cursor past meshes already shown this frame; the second
		// looks from there for a hidden mesh tagged carModelId or an empty slot. Example: slots 1
		// and 2 shown, 3 hidden with id 5, 4 hidden with id 7: a request for 7 picks slot 4, and
		// one for 9 goes on to build a new mesh in slot 5.
		Mesh mesh;
		while (carMeshCursor < 100
				&& carMeshes[carMeshCursor] != null
				&& carMeshes[carMeshCursor].isRenderingEnabled())
			carMeshCursor++;
		int activeCar = carMeshCursor;
		while (activeCar < 100
				&& carMeshes[activeCar] != null
				&& (carMeshes[activeCar].isRenderingEnabled() || carMeshes[activeCar]
						.getUserID() != carModelId))
			activeCar++;
		if (activeCar >= 100)
			return;
		if (carMeshes[activeCar] == null) {
			MeshModel carModel = AssetCache.getModel(carModelId);
			Appearance appearance;
			TextureSet carTextureSet = AssetCache.getTextureSet(textureSetId);
			// The texture set's own Appearance is used, so the layer and compositing changes below
			// apply to that shared object.
			appearance = carTextureSet.appearance;
			appearance.setLayer(2);
			appearance.getCompositingMode().setDepthTestEnable(true);
			// layerFlags only shape a newly built mesh; a reused one keeps its earlier blending.
			// Bit 4 counts only when bit 1 is clear.
			if ((layerFlags & 1) != 0)
				appearance.getCompositingMode().setBlending(alphaBlend);
			else if ((layerFlags & 4) != 0) {
				appearance.getCompositingMode().setBlending(
						CompositingMode.MODULATE_X2);
				appearance.getCompositingMode().setDepthWriteEnable(false);
				appearance.getCompositingMode().setDepthTestEnable(false);
			}
			mesh = new Mesh(carModel.vertices, carModel.indices, appearance);
			carMeshes[activeCar] = mesh;
			carMeshes[activeCar].setUserID(carModelId);
			world.addChild(mesh);
		} else {
			mesh = carMeshes[activeCar];
			mesh.getAppearance(0);
		}
		mesh.setTransform(transform != null ? transform.transform : null);
		mesh.setRenderingEnable(true);
	}

	public static void drawCarSprite(int worldPos[], int textureSetId,
			int spriteDef[], int layerFlags, SceneTransform transform,
			Vector3 angle, int damageLevel) {
		// Texture pairs are passed in corner order (spriteDef[5], [4]), ([5], [6]), ([3], [6]),
		// ([3], [4]), matching the position corners below.
		int sx = spriteDef[5];
		int sy = spriteDef[4];
		int i = 0;
		i = Game2.writePair(matrixScratch, i, sx, sy);
		sy = spriteDef[6];
		i = Game2.writePair(matrixScratch, i, sx, sy);
		sx = spriteDef[3];
		i = Game2.writePair(matrixScratch, i, sx, sy);
		sx = spriteDef[3];
		sy = spriteDef[4];
		Game2.writePair(matrixScratch, i, sx, sy);
		Game2.sinCos(rotation, -spriteDef[2]);
		// half extents scaled by 20.0 or 0.5 in 12-bit fixed point
		int scale = spriteDef[7] == 64 ? 81920 : 2048;
		// Example: spriteDef[7] of 64 and spriteDef[0] of 10 give dx = 81920 * 10 >> 12 = 200; any
		// other spriteDef[7] gives 2048 * 10 >> 12 = 5.
		int dx = scale * spriteDef[0] >> 12;
		int dy = scale * spriteDef[1] >> 12;
		i = 0;
		// Corners (dx, dy), (dx, -dy), (-dx, -dy), (-dx, dy) are turned by the 2x2 matrix in
		// rotation and shifted back out of 12-bit fixed point; z stays 0.
		i = Game2.writeTriple(transformScratch, i,
				rotation[0] * dx + rotation[2] * dy >> 12,
				rotation[1] * dx + rotation[3] * dy >> 12, 0);
		i = Game2.writeTriple(transformScratch, i,
				rotation[0] * dx - rotation[2] * dy >> 12,
				rotation[1] * dx - rotation[3] * dy >> 12, 0);
		i = Game2.writeTriple(transformScratch, i,
				-rotation[0] * dx - rotation[2] * dy >> 12,
				-rotation[1] * dx - rotation[3] * dy >> 12, 0);
		Game2.writeTriple(transformScratch, i,
				-rotation[0] * dx + rotation[2] * dy >> 12,
				-rotation[1] * dx + rotation[3] * dy >> 12, 0);
		SceneTransform worldTransform = Game2.obtainTransform();
		if (transform != null) {
			// The angle vector is added to the translation, then the sprite moves by worldPos[0] *
			// 120 in x and worldPos[1] * 120 - angle.y * 10 in y.
			int fx[][] = transform.getFixedMatrix();
			fx[0][3] += angle.x;
			fx[1][3] += angle.y;
			fx[2][3] += angle.z;
			worldTransform.setFixedMatrix(fx);
			worldTransform.translate(worldPos[0] * 120, worldPos[1] * 120
					- (angle.y) * 10, 0);
			// percentage: 100 when healthy, up to 150 when damaged
			int healthScale = 100;
			// Example: damageLevel 40 gives 150 - 2000 / 100 = 130, enlarging each corner's x and
			// y by 30%; 100 or more keeps 100.
			if (damageLevel < 100)
				healthScale = 150 - damageLevel * 50 / 100;
			transformScratch[0] = transformScratch[0] * healthScale / 100;
			transformScratch[1] = transformScratch[1] * healthScale / 100;
			transformScratch[2] = -28671;
			transformScratch[3] = transformScratch[3] * healthScale / 100;
			transformScratch[4] = transformScratch[4] * healthScale / 100;
			transformScratch[5] = -28671;
			transformScratch[6] = transformScratch[6] * healthScale / 100;
			transformScratch[7] = transformScratch[7] * healthScale / 100;
			transformScratch[8] = -28671;
			transformScratch[9] = transformScratch[9] * healthScale / 100;
			transformScratch[10] = transformScratch[10] * healthScale / 100;
			transformScratch[11] = -28671;
		} else {
			int fx[][];
			// The camera's matrix is used when it has one, else a diagonal of 100; either way the
			// translation becomes worldPos.
			if (activeCamera.getTransform() != null)
				fx = activeCamera.getTransform().getFixedMatrix();
			else {
				worldTransform.reset();
				fx = worldTransform.getFixedMatrix();
				fx[0][0] = 100;
				fx[1][1] = 100;
				fx[2][2] = 100;
			}
			fx[0][3] = worldPos[0];
			fx[1][3] = worldPos[1];
			fx[2][3] = worldPos[2];
			worldTransform.setFixedMatrix(fx);
		}
		drawQuads(1, transformScratch, matrixScratch, textureSetId, layerFlags,
				worldTransform, -1, false);
		Game2.releaseTransform(worldTransform);
	}

	private static void initStrips() {
		// Order 0, 1, 3, 2 turns four corners listed around a quad into triangles (0, 1, 3) and
		// (1, 3, 2).
		stripIndices = new int[4];
		stripIndices[0] = 0;
		stripIndices[1] = 1;
		stripIndices[2] = 3;
		stripIndices[3] = 2;
		stripLengths = new int[1];
		stripLengths[0] = 4;
		quadStrip = new TriangleStripArray(stripIndices, stripLengths);
		quadPositions = new short[12];
		quadTexCoords = new short[8];
	}

	private static void applyLayerStyle(Appearance appearance, int layerFlags) {
		// Bits apply in order, so bit 8 overrides bit 1: flags 9 end as ALPHA_ADD with depth off,
		// and 0x10 counts only without bit 8. With none of bits 1, 8 or 0x10 set, the appearance
		// keeps whatever an earlier use of this pooled mesh left.
		Texture2D texObj = appearance.getTexture(0);
		if ((layerFlags & 1) != 0) {
			if (texObj != null)
				texObj.setBlending(Texture2D.FUNC_REPLACE);
			appearance.getCompositingMode().setBlending(alphaBlend);
			appearance.getCompositingMode().setDepthWriteEnable(true);
			appearance.getCompositingMode().setDepthTestEnable(true);
		}
		if ((layerFlags & 8) != 0) {
			if (texObj != null)
				texObj.setBlending(Texture2D.FUNC_REPLACE);
			appearance.getCompositingMode().setBlending(
					CompositingMode.ALPHA_ADD);
			appearance.getCompositingMode().setDepthWriteEnable(false);
			appearance.getCompositingMode().setDepthTestEnable(false);
		} else if ((layerFlags & 0x10) != 0) {
			if (texObj != null)
				texObj.setBlending(Texture2D.FUNC_BLEND);
			appearance.getCompositingMode().setBlending(
					CompositingMode.MODULATE);
			appearance.getCompositingMode().setDepthWriteEnable(false);
			appearance.getCompositingMode().setDepthTestEnable(false);
		}
	}

	public static void drawQuads(int quadCount, int vertexPositions[],
			int vertexTexCoords[], int textureSetId, int layerFlags,
			SceneTransform transform, int color, boolean drawLocal) {
		// 1 only for drawLocal calls without texture coordinates. Both drawLocal paths cast
		// activeCamera to ChaseCamera, so one must be active.
		int resetEveryFrame = vertexTexCoords == null && drawLocal ? 1 : 0;
		if (drawLocal && resetEveryFrame == 0) {
			// make positions relative to the camera to keep them within short range
			int camX = ((ChaseCamera) activeCamera).target.x
					+ ((ChaseCamera) activeCamera).getCameraPosition().x;
			int camY = ((ChaseCamera) activeCamera).target.y
					+ ((ChaseCamera) activeCamera).getCameraPosition().y;
			int camZ = ((ChaseCamera) activeCamera).target.z
					+ ((ChaseCamera) activeCamera).getCameraPosition().z;
			// vertexPositions is changed in place, so passing the same array twice shifts it
			// twice.
			for (int i = 0; i < vertexPositions.length; i += 3) {
				vertexPositions[i + 0] -= camX;
				vertexPositions[i + 1] -= camY;
				vertexPositions[i + 2] -= camZ;
			}
			tempTransform.reset();
			tempTransform.translate(camX, camY, camZ);
			transform = tempTransform;
		} else if (resetEveryFrame != 0) {
			// Example: a camera position x of 300 puts the transform at target.x + 10, keeping the
			// camera's rotation; the copied vector goes back through releaseVector.
			Vector3 velocity = Game2.copyOfVector(((ChaseCamera) activeCamera)
					.getCameraPosition());
			tempTransform.reset();
			tempTransform.copyFrom(activeCamera.getTransform());
			tempTransform.setTranslation(
					((ChaseCamera) activeCamera).target.x + velocity.x / 30,
					((ChaseCamera) activeCamera).target.y + velocity.y / 30,
					((ChaseCamera) activeCamera).target.z + velocity.z / 30);
			Game2.releaseVector(velocity);
			transform = tempTransform;
		}
		// Quad n reads 12 ints at n * 12 and 8 texture ints at n * 8, cast to short, so values
		// outside -32768 to 32767 wrap. Without texture coordinates the scratch keeps earlier
		// values.
		for (int quadIndex = 0; quadIndex < quadCount; quadIndex++) {
			int posBase = quadIndex * 12;
			int vertex = 0;
			while (vertex < 4) {
				int coordBase = vertex * 3;
				int px = vertexPositions[posBase + coordBase + 0];
				int py = vertexPositions[posBase + coordBase + 1];
				int pz = vertexPositions[posBase + coordBase + 2];
				quadPositions[coordBase + 0] = (short) px;
				quadPositions[coordBase + 1] = (short) py;
				quadPositions[coordBase + 2] = (short) pz;
				vertex++;
			}
			if (vertexTexCoords != null) {
				int texBase = quadIndex * 8;
				int vertex2 = 0;
				while (vertex2 < 4) {
					int coordBase2 = vertex2 * 2;
					int u = vertexTexCoords[texBase + coordBase2 + 0];
					int v = vertexTexCoords[texBase + coordBase2 + 1];
					quadTexCoords[coordBase2 + 0] = (short) u;
					quadTexCoords[coordBase2 + 1] = (short) v;
					vertex2++;
				}
			}
			emitParticle(quadPositions, quadTexCoords, textureSetId, layerFlags,
					transform, color);
		}
	}

	private static final Mesh createParticleMesh(int index, int meshType,
			int textureSetId, int layer, boolean cache) {
		VertexArray vertexPositions = new VertexArray(4, 3, 2);
		VertexArray vertexTexCoords = new VertexArray(4, 2, 2);
		VertexBuffer vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions(vertexPositions, 1.0F, null);
		vertexBuffer.setTexCoords(0, vertexTexCoords, 1.0F / 255F, null);
		Appearance appearance = new Appearance();
		PolygonMode mPolygonMode = new PolygonMode();
		// Type 0 drops texture and coordinates, showing only the vertex buffer's default colour;
		// other types copy the texture set's image into a new Texture2D.
		if (meshType == 0) {
			vertexBuffer.setTexCoords(0, null, 1.0F / 255F, null);
			appearance.setTexture(0, null);
		} else {
			TextureSet ts = AssetCache.getTextureSet(textureSetId);
			appearance.setTexture(0, new Texture2D(ts.appearance.getTexture(0)
					.getImage()));
			vertexBuffer.setTexCoords(0, vertexTexCoords, 1.0F / 255F, null);
		}
		mPolygonMode.setCulling(PolygonMode.CULL_NONE);
		appearance.setPolygonMode(mPolygonMode);
		appearance.setCompositingMode(new CompositingMode());
		appearance.setLayer(layer);
		Mesh mesh = new Mesh(vertexBuffer, quadStrip, appearance);
		if (cache)
			particleMeshes[index] = mesh;
		mesh.setUserID(meshType);
		world.addChild(mesh);
		return mesh;
	}

	private static final void createParticlePool() {
		// Templates are duplicated per mesh, so each of the 200 has its own arrays, texture,
		// polygon and compositing objects and applyLayerStyle changes stay local; the textures
		// still share one image.
		Object3D positionTemplate = new VertexArray(4, 3, 2);
		Object3D texTemplate = new VertexArray(4, 2, 2);
		PolygonMode mPolygonMode = new PolygonMode();
		mPolygonMode.setCulling(PolygonMode.CULL_NONE);
		Object3D compositeTemplate = new CompositingMode();
		// Every pooled textured mesh shows this image; emitParticle never swaps textures.
		TextureSet particleTs = AssetCache.getTextureSet(0);
		Object3D particleImage = new Texture2D(particleTs.appearance.getTexture(
				0).getImage());
		VertexBuffer particleBuffer;
		Appearance particleAppearance;
		for (int k = 0; k < 200; k++) {
			particleBuffer = new VertexBuffer();
			particleBuffer.setPositions(
					(VertexArray) positionTemplate.duplicate(), 1.0F, null);
			particleBuffer.setTexCoords(0,
					(VertexArray) texTemplate.duplicate(), 1.0F / 255F, null);
			particleAppearance = new Appearance();
			particleAppearance.setTexture(0,
					(Texture2D) particleImage.duplicate());
			particleAppearance.setPolygonMode((PolygonMode) mPolygonMode
					.duplicate());
			particleAppearance.setCompositingMode((CompositingMode) compositeTemplate
					.duplicate());
			particleAppearance.setLayer(2);
			particleMeshes[k] = new Mesh(particleBuffer, quadStrip,
					particleAppearance);
			particleMeshes[k].setUserID(1);
			world.addChild(particleMeshes[k]);
		}
		// untextured meshes for solid-colour quads
		for (int k = 200; k < 210; k++)
			createParticleMesh(k, 0, 0, 2, true);
	}

	private static final void emitParticle(short positions[],
			short texCoords[], int textureSetId, int layerFlags,
			SceneTransform transform, int color) {
		Mesh mesh;
		Appearance appearance;
		VertexBuffer vertexBuffer;
		VertexArray vertexPositions;
		VertexArray vertexTexCoords;
		// -1 selects a textured mesh, anything else is a solid colour
		int meshType = color == -1 ? 1 : 0;
		// Same two-step search as acquireCarMesh, matching user ID to meshType: textured quads use
		// slots 0 to 199 and solid ones 200 to 209, so a frame holds at most 200 and 10 of them,
		// and further calls are dropped below.
		while (particleCursor < 210
				&& particleMeshes[particleCursor] != null
				&& particleMeshes[particleCursor].isRenderingEnabled())
			particleCursor++;
		int k = particleCursor;
		while (k < 210
				&& particleMeshes[k] != null
				&& (particleMeshes[k].isRenderingEnabled() || particleMeshes[k]
						.getUserID() != meshType))
			k++;
		if (k >= 210) {
			return;
		}
		if (particleMeshes[k] == null) {
			particleMeshes[k] = createParticleMesh(k, meshType, textureSetId,
					2, true);
		}
		mesh = particleMeshes[k];
		appearance = mesh.getAppearance(0);
		// Layer 4 on each use makes these quads draw after layer 2 meshes, since M3G renders lower
		// layers first.
		appearance.setLayer(4);
		vertexBuffer = mesh.getVertexBuffer();
		vertexPositions = vertexBuffer.getPositions(null);
		vertexTexCoords = vertexBuffer.getTexCoords(0, null);
		applyLayerStyle(appearance, layerFlags);
		vertexPositions.set(0, 4, positions);
		if (meshType == 0)
			vertexBuffer.setDefaultColor(color);
		else
			vertexTexCoords.set(0, 4, texCoords);
		mesh.setTransform(transform != null ? transform.transform : null);
		mesh.setRenderingEnable(true);
	}

	private static void initBuffers(int tileCount) {
		// Quad i gets strip indices 4i, 4i+1, 4i+3, 4i+2, the same shape as quadStrip; quad 2 uses
		// 8, 9, 11, 10.
		batchIndices = new int[4 * tileCount];
		int[] batchStripLengths = new int[tileCount];
		for (int i = 0; i < tileCount; i++) {
			batchStripLengths[i] = 4;
			batchIndices[i * 4 + 0] = i * 4 + 0;
			batchIndices[i * 4 + 1] = i * 4 + 1;
			batchIndices[i * 4 + 2] = i * 4 + 3;
			batchIndices[i * 4 + 3] = i * 4 + 2;
		}
		batchStrip = new TriangleStripArray(batchIndices, batchStripLengths);
		// Per quad 12 position and 8 texture shorts, uploaded zeroed now and refilled through
		// writeQuadPositions, writeTexRow and writeRow before updateBatch.
		batchPositionData = new short[tileCount * 4 * 3];
		batchPositions = new VertexArray(tileCount * 4, 3, 2);
		batchPositions.set(0, tileCount * 4, batchPositionData);
		batchVertices = new VertexBuffer();
		batchVertices.setPositions(batchPositions, 1.0F, null);
		batchTexData = new short[tileCount * 4 * 2];
		batchTexCoords = new VertexArray(tileCount * 4, 2, 2);
		batchTexCoords.set(0, tileCount * 4, batchTexData);
		batchVertices.setTexCoords(0, batchTexCoords, 1.0F / 255F, null);
		batchCount = tileCount;
	}

	public static final void updateBatch(ParticleConfig mParticleConfig,
			SceneTransform transform, int textureSetId) {
		// filledQuads must be at most batchCount. Example: 150 filled quads leave quads 150 to 199
		// zeroed, each collapsed to a point.
		int quad = mParticleConfig.filledQuads;
		short dummy[] = new short[12];
		int offset = quad * 12;
		short positionData[] = batchPositionData;
		// collapse the unused quads to zero
		for (; quad < batchCount; quad++) {
			System.arraycopy(dummy, 0, positionData, offset, 12);
			offset += 12;
		}
		Transform tableTransform = transform.transform;
		// quad equals batchCount here, so every quad is uploaded, not only the filled ones.
		batchPositions.set(0, quad * 4, batchPositionData);
		batchTexCoords.set(0, quad * 4, batchTexData);
		TextureSet ts = AssetCache.getTextureSet(textureSetId);
		if (!appearanceReady) {
			Appearance tableAppearance = carMeshes[0].getAppearance(0);
			tableAppearance.setTexture(0, ts.appearance.getTexture(0));
			tableAppearance.setPolygonMode(ts.appearance.getPolygonMode());
			appearanceReady = true;
		}
		carMeshes[0].setTransform(tableTransform);
		carMeshes[0].setRenderingEnable(true);
	}

	public static final int writeQuadPositions(int offset, int x, int y,
			int h0, int h1, int h2, int h3, byte heights[]) {
		// widen the quads slightly unless the sky uses this colour
		int fix;
		// With fix 2 a tile at x 0 spans -2 to 2050 instead of 0 to 2048.
		if (background.getColor() == RaceCanvas.skyColors[2][1])
			fix = 0;
		else
			fix = 2;
		int idx = offset;
		// Corners run (x, y), (x + 2048, y), (x + 2048, y + 2048), (x, y + 2048) with y as the
		// third component; the middle one is the unsigned height byte times 64, so 0xFF gives
		// 16320. Returns offset + 12 for the next quad.
		batchPositionData[idx++] = (short) (x - fix);
		batchPositionData[idx++] = (short) ((heights[h0] & 0xff) << 6);
		batchPositionData[idx++] = (short) (y - fix);
		batchPositionData[idx++] = (short) (x + 2048 + fix);
		batchPositionData[idx++] = (short) ((heights[h1] & 0xff) << 6);
		batchPositionData[idx++] = (short) (y - fix);
		batchPositionData[idx++] = (short) (x + 2048 + fix);
		batchPositionData[idx++] = (short) ((heights[h2] & 0xff) << 6);
		batchPositionData[idx++] = (short) (y + 2048 + fix);
		batchPositionData[idx++] = (short) (x - fix);
		batchPositionData[idx++] = (short) ((heights[h3] & 0xff) << 6);
		batchPositionData[idx++] = (short) (y + 2048 + fix);
		return idx;
	}

	public static final void writeTexRow(int offset, int src[], int idx,
			int col, int noise, int dither) {
		// Copies ParticleConfig.width values starting at source column col and wrapping: width 4
		// and col 2 read src[idx + 2], [idx + 3], [idx], [idx + 1].
		int srcIdx = idx;
		int dstIdx = offset;
		for (int i = 0; i < ParticleConfig.width; i++) {
			batchTexData[dstIdx + i] = (short) src[srcIdx + col];
			// noise masks a random int: noise 3 adds 0 to 3 times the ditherMatrix entry of the
			// current column.
			if (noise > 0) {
				batchTexData[dstIdx + i] += (ParticleConfig.random.nextInt() & noise)
						* ParticleConfig.ditherMatrix[dither][col];
			}
			col++;
			if (col == ParticleConfig.width)
				col = 0;
		}
	}

	public static final void writeRow(int offset, int src[], int idx) {
		// Plain copy with no wrap or noise; like writeTexRow it reaches the mesh only at the next
		// updateBatch.
		for (int i = 0; i < ParticleConfig.width; i++)
			batchTexData[offset + i] = (short) src[idx + i];
	}
}
