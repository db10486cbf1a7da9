import org.junit.After;

/** A test that starts the game on a phone and, for a new start, on a second one. */
public abstract class PhoneTest {
    protected Phone phone, again;

    @After
    public void stopPhones() throws Exception {
        if (phone != null)
            phone.stop();
        if (again != null)
            again.stop();
    }
}
