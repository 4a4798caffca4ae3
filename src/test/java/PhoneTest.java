/*
 * Base for the phone tests; after each test the game is closed.
 */
import org.junit.After;

/** A test of the game running on a phone, which it ends afterwards. */
abstract class PhoneTest {
	Phone phone;

	@After
	public void close() {
		phone.close();
	}
}
