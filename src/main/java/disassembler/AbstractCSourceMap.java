package disassembler;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Basic implementation of a source map that provides a mechanism
 * to find C source files and check if they exist.
 */
public abstract class AbstractCSourceMap implements CSourceMap {

    /**
     * Sentinel cached for names that were searched and not found, so repeated misses skip the disk
     * walk; compared by identity only.
     */
    private final static File NO_FILE = new File("FILE_DOES_NOT_EXIST");
    
    private final List<File> srcFolders = new ArrayList<>();
    private final Map<String, File> files = new HashMap<>();
    
    /**
     * Walks up at most three levels to find a project folder; if none qualifies, the given folder
     * is kept as it is.
     */
    protected AbstractCSourceMap(File srcFolder) {
        
        // if source folder does not seem to be a project folder, we 
        // assume we are looking for a parent folder.
        if (srcFolder.getParentFile() != null) {
            
            if (!isProjectFolder(srcFolder)) {
                
                if (isProjectFolder(srcFolder.getParentFile())) {
                    srcFolder = srcFolder.getParentFile();
                } else if (isProjectFolder(srcFolder.getParentFile().getParentFile())) {
                    srcFolder = srcFolder.getParentFile().getParentFile();
                } else if (srcFolder.getParentFile().getParentFile() != null
                        && isProjectFolder(srcFolder.getParentFile().getParentFile().getParentFile())) {
                    srcFolder = srcFolder.getParentFile().getParentFile().getParentFile();
                }
            }
        }
        
        // The first folder added is searched first, so the project folder wins over the engine and
        // parent folders.
        this.srcFolders.add(srcFolder);
        
        // if folder looks like an MSXgl project, the engine's src folder and
        // a parent project folder are searched as well.
        if (new File(srcFolder, "msxgl_config.h").exists()
                && srcFolder.getParentFile() != null) {
            // A sibling engine folder counts only if it holds both src and script folders.
            File engineFolder = new File(srcFolder.getParentFile(), "engine");
            if (!engineFolder.isDirectory()
                    || !new File(engineFolder, "src").isDirectory()
                    || !new File(engineFolder, "script").isDirectory()) {
                engineFolder = null;
            }
            if (engineFolder == null) {
                // Second choice is an engine folder under a sibling MSXgl folder; only that it is
                // a directory is checked.
                engineFolder = new File(new File(srcFolder.getParentFile(), "MSXgl"), "engine");
                if (!engineFolder.isDirectory()) {
                    engineFolder = null;
                }
            }
            if (engineFolder == null
                    && srcFolder.getParentFile().getParentFile() != null) {
                // Last choice is an engine folder one level higher, with the same src and script
                // check as the sibling.
                engineFolder = new File(srcFolder.getParentFile().getParentFile(), "engine");
                if (!engineFolder.isDirectory()
                        || !new File(engineFolder, "src").isDirectory()
                        || !new File(engineFolder, "script").isDirectory()) {
                    engineFolder = null;
                }
            }
            if (engineFolder != null) {
                this.srcFolders.add(new File(engineFolder, "src"));
            }
            if (isProjectFolder(srcFolder.getParentFile())) {
                this.srcFolders.add(srcFolder.getParentFile());
            }
        }

    }

    // check if a given folder seems to be a project folder.
    private static boolean isProjectFolder(File folder) {

        if (folder == null || !folder.isDirectory()) {
            return false;
        }
        
        // does the folder contain a src folder?
        if (new File(folder, "src").isDirectory()) {
            return true;
        }
        
        // Visual Studio Code workspace, unless it holds an extensions folder
        if (new File(folder, ".vscode").isDirectory()) {
            // A .vscode folder that holds extensions is taken as a user settings folder rather
            // than a project.
            return !new File(new File(folder, ".vscode"), "extensions").isDirectory();
        }
        
        // MSXgl engine configuration.
        if (new File(folder, "msxgl_config.h").exists()) {
            return true;
        }
        
        // Visual Studio project
        if (new File(folder, ".vs").isDirectory()) {
            return true;
        }
        
        // not a project folder
        return false;
    }

    /**
     * Results are cached per name, misses included, so files created after the first lookup are
     * not seen.
     */
    protected File findFile(String filename) {
        
        if (filename == null) {
            return null;
        }
        
        File file = files.get(filename);
        if (file != null) {
            // Cache hit; the sentinel maps back to null.
            return file != NO_FILE ? file : null;
        }
        
        for (File srcFolder : srcFolders) {
            file = findFile(srcFolder, filename);
            if (file != null) break;
        }
        
        files.put(filename, file != null ? file : NO_FILE);
        return file;
    }

    /**
     * Tries, in order, a direct path, an absolute name, a single renamed match, then a depth-first
     * search of non-hidden subfolders; the first hit wins.
     */
    private static File findFile(File folder, final String filename) {
        if (filename == null) return null;
        
        // filename might be relative path
        File file = new File(folder, filename);
        if (file.exists()) {
            return file;
        }
        
        // an absolute filename is taken as it is
        if (new File(filename).isAbsolute()) {
            // Returned even when it does not exist, which stops the search of later source
            // folders.
            return new File(filename);
        }
        
        // default folder
        if (folder == null) {
            folder = new File(".");
        }
        
        // file name whose spaces and dashes were replaced by underscores
        File[] renamed = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.indexOf(' ') >= 0 || name.indexOf('-') >= 0) {
                    if (name.replace(' ', '_').replace('-', '_').equals(filename)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Several renamed matches are ambiguous, so none is returned and the subfolder search goes
        // on.
        if (renamed != null && renamed.length == 1) {
            return renamed[0];
        }

        // folder content
        File [] children = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }});
                
        if (children != null) {
            for (File childFolder : children) {
                // skip hidden folders
                if (!childFolder.isHidden()) {
                    file = findFile(childFolder, filename);
                    if (file != null) {
                        return file;
                    }
                }
            }
        }
        
        // could not find file
        return null;
    }

    /**
     * Appended after the folders found at construction, so it is searched last and the cache is
     * not cleared.
     */
    @Override
    public void addSrcFolder(File srcFolder) {
        if (!srcFolder.isDirectory()) {
            throw new IllegalArgumentException("Failed to add additional source folder:\n"
                    + srcFolder + " is not a directory.");
        }
        srcFolders.add(srcFolder);
    }

}
