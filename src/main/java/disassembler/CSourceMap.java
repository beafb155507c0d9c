/*
 * C source map that reports validity and accepts extra source folders.
 */
package disassembler;

import assembler.SourceMap;

import java.io.File;

public interface CSourceMap extends SourceMap {

    boolean isValid();
    
    void addSrcFolder(File srcFolder);
    
}
