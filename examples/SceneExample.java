/*
 * Builds a scene graph under the locked root, with one Transform3D per id, each holding a textured
 * Shape. It then changes the nodes by id through Scene3D, creates and renders once, and reads each
 * node back. The root is locked while nodes are added or looked up, and released before calls on
 * the scene itself, so every lockRoot is matched by a releaseRoot.
 */
import com.dc3.gpu.ImageTexture;
import com.dc3.j3d.Group;
import com.dc3.j3d.Scene3D;
import com.dc3.j3d.Shape;
import com.dc3.j3d.Transform3D;
import com.dc3.j3d.geom.Cube;
import com.dc3.j3d.geom.Cylinder;
import com.dc3.media.format.PixelFormat;
import com.dc3.media.format.VideoFormat;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gpu and j3d libraries, with Robolectric's GLES20 as the renderer's stand-in: a scene of a textured cube
 * and a cylinder, moved, scaled and turned by id, then created and rendered.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneExample {
	/**
	 * Runs the one test through JUnit and prints only the failure traces; exit(0) ends the process
	 * whatever the result.
	 */
	public static void main(String[] args) {
		JUnitCore.runClasses(SceneExample.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(0);
	}

	@Test
	public void example() {
		Scene3D scene = new Scene3D(640, 480);
		Group root = scene.lockRoot();
		String[] ids = {"CUBE", "CYLINDER"};
		for (String id : ids) {
			Transform3D tr = new Transform3D(id);
			Shape sh = new Shape(id + "_SHAPE");
			// The id picks the geometry: "CUBE" gets a Cube and every other id a Cylinder.
			sh.setGeometry(id.equals("CUBE") ? new Cube(2f) : new Cylinder(1f, 2f, 16));
			sh.setTexture(new ImageTexture(new VideoFormat(64, 64, PixelFormat.PIXEL_FORMAT_RGB565, 0)));
			tr.addChild(sh);
			tr.setActive(true);
			root.addChild(tr);
		}
		// Released before the setters, which reach the transforms by id through the scene rather
		// than through the root held here.
		scene.releaseRoot();
		scene.setTranslation("CUBE", -5, 0, -15);
		scene.setEulerAngles("CUBE", 0, 45, 0);
		scene.setScale("CYLINDER", 2, 1, 2);
		// Hidden before create and render, so the printout below reports the cylinder as hidden.
		scene.setActive("CYLINDER", false);
		scene.create(null);
		scene.render(null, 0L);
		root = scene.lockRoot();
		for (String id : ids) {
			Transform3D tr = (Transform3D)root.findChild(id);
			// lockChildren is matched at once by releaseChildren; the shape reference is kept for
			// the printout.
			Shape sh = (Shape)tr.lockChildren().get(0);
			tr.releaseChildren();
			System.out.println(id + (tr.isActive() ? " shown" : " hidden") + ", " + sh.getGeometry().getNumVertices()
					+ " indices, model matrix " + Arrays.toString(tr.bind()));
		}
		scene.releaseRoot();
	}
}
