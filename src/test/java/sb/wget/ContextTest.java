/*
 * Checks which file Context.getIteratedFile picks in each iterate mode, using a fresh temporary
 * folder for each test.
 */
package sb.wget;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ContextTest {

	@TempDir
	File dir;

	@Test
	public void iteratedFileInEachMode() throws Exception {
		File a = new File(dir, "a.txt");
		assertEquals(a, Context.getIteratedFile(a, Context.ITERATE_SKIP));
		assertTrue(a.createNewFile());

		// Once a.txt exists, skip gives null and overwrite gives a itself. Yes puts -1 before the
		// extension, or -2 once a-1.txt exists, and adds the suffix at the end of a name with no
		// dot.
		assertNull(Context.getIteratedFile(a, Context.ITERATE_SKIP));
		assertEquals(a, Context.getIteratedFile(a, Context.ITERATE_OVERWRITE));
		assertEquals(new File(dir, "a-1.txt"), Context.getIteratedFile(a, Context.ITERATE_YES));
		assertTrue(new File(dir, "a-1.txt").createNewFile());
		assertEquals(new File(dir, "a-2.txt"), Context.getIteratedFile(a, Context.ITERATE_YES));

		File readme = new File(dir, "README");
		assertTrue(readme.createNewFile());
		assertEquals(new File(dir, "README-1"), Context.getIteratedFile(readme, Context.ITERATE_YES));
	}
}
