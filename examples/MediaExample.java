import com.dc3.media.AverageFilter;
import com.dc3.media.filtergraph.FilterGraph;
import com.dc3.media.filtergraph.filters.ARSettings;
import com.dc3.media.filtergraph.filters.OverlayMixer;
import com.dc3.media.filtergraph.filters.VideoRenderer;
import com.dc3.media.views.DC3GLView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The media library: a filter graph of an overlay mixer and a video renderer on a DC3GLView is created,
 * connected by formats, started, paused and stopped; a temporal filter smooths a jittering box.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {
	public static void main(String[] args) {
		JUnitCore.runClasses(MediaExample.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(0);
	}

	@Test
	public void example() {
		FilterGraph g = new DC3GLView(RuntimeEnvironment.getApplication()).getFilterGraph();
		g.addFilterGraphListener((evt, fg) -> System.out.println("graph event " + evt));
		g.add(new OverlayMixer(g));
		g.add(new VideoRenderer(g));
		System.out.println("created: " + g.create(null, ARSettings.WIDTH, ARSettings.HEIGHT));
		System.out.println("started: " + g.start());
		g.pause();
		g.stop();

		AverageFilter f = new AverageFilter();
		for (int i = 0; i < 6; i++) {
			f.update(i < 4 ? new Rect(100 + (i % 2) * 6, 50, 40, 40) : null);
			System.out.println("box " + f.response() + " probability " + f.probability());
		}
	}
}
