/*
 * Drives the launcher's windows for the tests: starts Launcher.main with fresh preferences, finds
 * components by type and text, runs code on the event thread and waits for what a user would see.
 * The tests that use it need a display; the README runs them under Xvfb.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.prefs.Preferences;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

final class Gui {

    private Gui() {}

    /**
     * Clears what earlier tests saved, starts the launcher as a user would, with the HTTPS stand-in
     * answering, and returns its window.
     */
    static JFrame start() throws Exception {
        StandIns.portal();
        closeAll();
        Preferences node = Preferences.userNodeForPackage(Launcher.class);
        node.removeNode();
        node.flush();
        Launcher.main(new String[0]);
        return waitFor(() -> showingFrame(null));
    }

    static void closeAll() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) window.dispose();
            return null;
        });
    }

    static JFrame showingFrame(JFrame other) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JFrame frame && frame != other && frame.isShowing()) return frame;
        }
        return null;
    }

    static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception exception) {
                failure.set(exception);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /**
     * Polls for up to 20 seconds; a null or false answer means not yet.
     */
    static <T> T waitFor(Supplier<T> condition) throws Exception {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            T value = onEdt(condition::get);
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting");
    }

    /**
     * Clicks on the event thread and returns once the click's listeners have run.
     */
    static void press(AbstractButton button) throws Exception {
        onEdt(() -> {
            button.doClick();
            return null;
        });
    }

    /**
     * Clicks later on the event thread, so a modal dialog that the click opens does not block the
     * test.
     */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Waits for a showing dialog that contains the text, for example a JOptionPane message.
     */
    static JDialog dialog(String text) throws Exception {
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()
                        && (text.equals(dialog.getTitle()) || shown(dialog).contains(text))) return dialog;
            }
            return null;
        });
    }

    static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) found.add(type.cast(child));
            if (child instanceof Container nested) found.addAll(all(nested, type, test));
        }
        return found;
    }

    /**
     * The first showing component of the type whose visible text or accessible name is text.
     */
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        return all(root, type, component -> component.isShowing() && text.equals(text(component)))
                .stream().findFirst().orElse(null);
    }

    static String text(Component component) {
        if (component instanceof AbstractButton button && !button.getText().isEmpty()) return button.getText();
        if (component instanceof JLabel label) return label.getText();
        if (component instanceof JTextComponent field) return field.getText();
        return component.getAccessibleContext() == null ? null : component.getAccessibleContext().getAccessibleName();
    }

    /**
     * Every showing text in the window, for checks on what a user reads.
     */
    static String shown(Container root) {
        StringBuilder texts = new StringBuilder();
        for (Component component : all(root, Component.class, Component::isShowing)) {
            String text = text(component);
            if (text != null) texts.append(text).append('\n');
        }
        return texts.toString();
    }

    /**
     * Runs one of Launcher's private static methods, so the rules behind a job can be checked.
     */
    static Object call(String name, Object... arguments) throws Exception {
        for (Method method : Launcher.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                method.setAccessible(true);
                return method.invoke(null, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
