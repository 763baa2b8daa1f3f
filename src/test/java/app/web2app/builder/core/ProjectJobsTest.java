/*
 * Saves and loads ProjectConfig through ProjectIO in a temp folder for each test, and imports a
 * .webapp XML file that the test writes inline. The checks cover which fields survive a round trip
 * and how the old file's split fields are joined into the new ones.
 */
package app.web2app.builder.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Save/Open of .acproj files and the .webapp import. */
class ProjectJobsTest {

    @TempDir Path tmp;

    @Test
    void passwordsAreSavedOnlyWhenRemembered() throws Exception {
        ProjectConfig p = new ProjectConfig();
        p.appTitle = "My Shop";
        p.storePassword = "secret1";
        File f = tmp.resolve("a.acproj").toFile();
        ProjectIO.save(p, f);
        // Without rememberPasswords the password is written as empty, while the object in memory
        // still holds it.
        assertEquals("", ProjectIO.load(f).storePassword);
        assertEquals("secret1", p.storePassword);
        // After the flag is set, saving again over the same file keeps the password.
        p.rememberPasswords = true;
        ProjectIO.save(p, f);
        ProjectConfig back = ProjectIO.load(f);
        assertEquals("secret1", back.storePassword);
        assertEquals("My Shop", back.appTitle);
    }

    @Test
    void importWebappFillsFieldsAndNotesMissingFiles() throws Exception {
        File f = tmp.resolve("old.webapp").toFile();
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><project><AppTitle>Old Shop</AppTitle>"
                + "<PackageBlock1>Com</PackageBlock1><PackageBlock2>Old</PackageBlock2><PackageBlock3>Shop</PackageBlock3>"
                + "<WebURL>old.example.com</WebURL><URLprotocol>HTTPS</URLprotocol><VersionCode>3</VersionCode>"
                + "<AppIconImg>C:\\gone\\icon.png</AppIconImg></project>").getBytes(StandardCharsets.UTF_8));
        ProjectIO.Imported im = ProjectIO.importWebapp(f);
        assertEquals("Old Shop", im.project.appTitle);
        assertEquals("com.old.shop", im.project.packageName);
        assertEquals("https://old.example.com", im.project.url);
        assertEquals(3, im.project.versionCode);
        // The icon path does not exist, so the import records a note instead of failing.
        assertTrue(im.notes.stream().anyMatch(n -> n.startsWith("Icon file not found")), im.notes.toString());
    }
}
