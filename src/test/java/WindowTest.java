import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * La fenêtre, pilotée comme par un utilisateur : boutons, sélecteurs de fichiers et dialogues.
 * Il faut un écran (Xvfb sous Linux) ; sans écran ces tests sont ignorés.
 */
class WindowTest {
    @TempDir
    Path dir;
    Path a, b, c;
    WorldWeaver.Window win;

    @BeforeEach
    void open() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "pas d'écran");
        a = Worlds.world(dir.resolve("A/world"), "A", 3955, false, "minecraft:diamond", Worlds.ALEX, Worlds.STEVE);
        b = Worlds.world(dir.resolve("B/world"), "B", 3955, false, "minecraft:emerald", Worlds.ALEX);
        c = Worlds.world(dir.resolve("C/world"), "C", 3955, false, "minecraft:gold_ingot", Worlds.STEVE);
        win = edt(() -> {
            WorldWeaver.Window window = new WorldWeaver.Window();
            window.setVisible(true);
            return window;
        });
    }

    @AfterEach
    void close() throws Exception {
        System.clearProperty("worldweaver.updates");
        if (win != null) act(() -> {
            win.closePlan();
            win.dispose();
        });
    }

    static <T> T edt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    static void act(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    static void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (edt(condition::getAsBoolean)) return;
        throw new AssertionError("délai dépassé");
    }

    static <T extends Component> T find(Class<T> type, java.util.function.Predicate<T> test) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        until(() -> {
            for (java.awt.Window window : java.awt.Window.getWindows())
                if (window instanceof JDialog && window.isShowing() && found.get() == null) search(window, type, test, found);
            return found.get() != null;
        });
        return found.get();
    }

    static <T extends Component> void search(Component component, Class<T> type, java.util.function.Predicate<T> test,
            AtomicReference<T> found) {
        if (type.isInstance(component) && test.test(type.cast(component))) found.set(type.cast(component));
        if (component instanceof Container container)
            for (Component child : container.getComponents()) search(child, type, test, found);
    }

    /** Clique un bouton de la fenêtre ; un dialogue modal qu'il ouvre reste géré par les autres aides. */
    static void press(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Répond à un dialogue en cliquant le bouton qui porte ce texte. */
    static void answer(String text) throws Exception {
        press(find(AbstractButton.class, button -> text.equals(button.getText())));
    }

    /** Choisit ce fichier ou ce dossier dans le sélecteur ouvert. */
    static void choose(Path path) throws Exception {
        JFileChooser chooser = find(JFileChooser.class, x -> true);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFiles(new File[] {path.toFile()});
            chooser.setSelectedFile(path.toFile());
            chooser.approveSelection();
        });
    }

    void analyse(Path... sources) throws Exception {
        for (Path source : sources) {
            press(win.addWorld);
            choose(source);
            until(() -> win.sourceList.contains(source.toAbsolutePath().normalize()));
        }
        press(win.analyze);
        until(() -> win.fresh && !win.busy);
    }

    int row(WorldWeaver.Window.ChoiceModel model, String id) {
        return model.ids.indexOf(id);
    }

    @Test
    void sourcesAnalysisAndChoices() throws Exception {
        edt(() -> win.sourceView.getTransferHandler().importData(new TransferHandler.TransferSupport(win.sourceView, files(a, b, c))));
        assertEquals(3, (int) edt(() -> win.sourceList.size()));
        press(win.addWorld);
        choose(dir.resolve("A"));
        until(() -> win.sourceList.size() == 4);
        act(() -> {
            win.sourceView.setSelectedIndex(3);
            win.removeWorld.doClick();
        });
        assertEquals(List.of(a, b, c), edt(() -> List.copyOf(java.util.Collections.list(win.sourceList.elements()))));
        press(win.analyze);
        until(() -> win.fresh && !win.busy);
        assertEquals(3, win.dimModel.getRowCount());
        act(() -> {
            win.dimModel.setValueAt(new WorldWeaver.SourceChoice(1, "2"), row(win.dimModel, MergeEngine.NETHER), 2);
            win.playerSearch.setText("STE");
        });
        assertEquals(1, win.plan.dimensions.get(MergeEngine.NETHER));
        assertEquals(1, (int) edt(() -> win.playerTable.getRowCount()));
        assertTrue(edt(() -> win.playerTable.getValueAt(0, 0).toString().startsWith("Steve")));
        act(() -> {
            win.playerSearch.setText("");
            win.bulkSource.setSelectedIndex(2);
            win.applyPlayers.doClick();
            win.playerModel.setValueAt(new WorldWeaver.SourceChoice(1, "2"), row(win.playerModel, Worlds.ALEX), 2);
            win.playerModel.setValueAt(new WorldWeaver.SourceChoice(2, "3"), row(win.playerModel, Worlds.ALEX), 2);
            win.playerModel.setValueAt(new WorldWeaver.SourceChoice(0, "1"), row(win.playerModel, Worlds.ALEX), 3);
        });
        assertEquals(2, win.plan.players.get(Worlds.STEVE));
        assertEquals(1, win.plan.players.get(Worlds.ALEX), "Monde 3 n'a pas Alex : choix refusé");
        assertEquals(0, win.plan.enderPlayers.get(Worlds.ALEX));
    }

    static Transferable files(Path... paths) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return java.util.Arrays.stream(paths).map(Path::toFile).toList();
            }
        };
    }

    @Test
    void projectCheckReportAndExport() throws Exception {
        analyse(a, b);
        act(() -> win.dimModel.setValueAt(new WorldWeaver.SourceChoice(1, "2"), row(win.dimModel, MergeEngine.END), 2));
        Path project = dir.resolve("projet.properties");
        press(win.save);
        choose(project);
        until(() -> !win.busy && Files.exists(project));
        act(() -> win.dimModel.setValueAt(new WorldWeaver.SourceChoice(0, "1"), row(win.dimModel, MergeEngine.END), 2));
        press(win.loadProject);
        choose(project);
        until(() -> !win.busy && "Projet chargé".equals(win.status.getText()));
        assertEquals(1, win.plan.dimensions.get(MergeEngine.END));
        Path selections = Files.writeString(dir.resolve("choix.properties"), "dimension.minecraft\\:the_end=2\n");
        act(() -> {
            win.dimModel.setValueAt(new WorldWeaver.SourceChoice(0, "1"), row(win.dimModel, MergeEngine.END), 2);
            win.name.setText("serveur");
            win.status.setText("");
        });
        press(win.loadProject);
        choose(selections);
        until(() -> !win.busy && "Projet chargé".equals(win.status.getText()));
        assertEquals(1, win.plan.dimensions.get(MergeEngine.END));
        assertEquals("serveur", edt(() -> win.name.getText()), "des choix sans version gardent les options de la fenêtre");

        press(win.preview);
        until(() -> !win.busy && "Export validé".equals(win.status.getText()));
        Path report = dir.resolve("rapport.json");
        press(win.reportButton);
        choose(report);
        until(() -> !win.busy && Files.exists(report));
        assertTrue(Files.readString(report).contains("\"valide\": true"));

        Path zip = dir.resolve("fusion.zip");
        press(win.export);
        choose(zip);
        answer("OK");
        until(() -> !win.busy);
        assertEquals("Archive créée avec succès", win.status.getText());
        assertEquals("B the_end", WorldWeaverTest.entry(zip, "serveur/DIM1/region/r.0.0.mca"));
    }

    @Test
    void cancelLeavesNoArchive() throws Exception {
        byte[] noise = new byte[64 << 20];
        new Random(1).nextBytes(noise);
        Files.write(a.resolve("region/r.1.0.mca"), noise);
        analyse(a, b);
        act(() -> {
            win.compressionBox.setSelectedIndex(2);
        });
        Path out = Files.createDirectory(dir.resolve("sortie"));
        press(win.export);
        choose(out.resolve("annule.zip"));
        until(() -> win.busy && win.progress.getValue() > 0);
        press(win.cancel);
        until(() -> !win.busy);
        assertEquals("Export annulé", win.status.getText());
        try (var left = Files.list(out)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void updateOfferedInstalledAndOtherwiseUnavailable() throws Exception {
        act(() -> {
            win.checkUpdate(false);
        });
        until(() -> win.updateCheck == null);
        assertTrue(win.updateStatus.getText().contains("vérification indisponible"));

        Path zip = dir.resolve("release.zip");
        try (var out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("WorldWeaver.jar"));
            out.write(1);
        }
        Path feed = Files.writeString(dir.resolve("feed.properties"), "version=1.6.0\n" + Updater.platform() + ".url="
                + zip.toUri() + "\n" + Updater.platform() + ".sha256=" + SafetyIO.sha256(zip) + "\n");
        System.setProperty("worldweaver.updates", feed.toUri().toString());
        Path parent = Files.createDirectory(dir.resolve("logiciels")), gone = Files.createDirectory(dir.resolve("parti"));
        act(() -> win.addSource(gone));
        Files.delete(gone);
        act(() -> {
            win.updateTransport = address -> new Updater.Body(Files.newInputStream(Path.of(address)), Files.size(Path.of(address)));
            win.checkUpdate(false);
        });
        answer("Installer");
        choose(parent);
        answer("Plus tard");
        until(() -> !win.busy);
        assertEquals("Version 1.6.0 installée", win.updateStatus.getText());
        assertTrue(Files.isRegularFile(parent.resolve("WorldWeaver-1.6.0/WorldWeaver.jar")));
        try (var left = Files.list(parent)) {
            assertEquals(1, left.count());
        }
    }
}
