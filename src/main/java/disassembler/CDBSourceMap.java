/*
 * Maps ROM addresses to C source files and lines using linker C records, and maps lines back to
 * addresses. The constructor keys each record by a cartridge-mapped address, taken from the
 * matching C$ symbol when present and otherwise from the record's end address. File names are
 * resolved through the inherited cached folder search.
 */
package disassembler;

import components.cartridge.Cartridge;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.Record;

import util.map.HashMap;
import util.map.Map;

public class CDBSourceMap extends AbstractCSourceMap {

    private final Map<LinkerCRecord> linkerCrecords = new HashMap<>();
    
    public CDBSourceMap(File srcFolder, List<Record> records, java.util.Map<String, List<Symbols.Symbol>> symbolNames, Cartridge cartridge) {
        super(srcFolder);
        
        for (Record record : records) {
            if (record instanceof LinkerCRecord) {
                LinkerCRecord linkerCrecord = (LinkerCRecord) record;  
                int address;
                int bank;
                List<Symbols.Symbol> symbols = symbolNames.get(new StringBuilder()
                        .append("C$").append(linkerCrecord.getFilename())
                        .append("$").append(linkerCrecord.getLineNumber())
                        .append("$").append(linkerCrecord.getLevel())
                        .append("$").append(linkerCrecord.getBlock())
                        .toString());
                if (symbols != null && !symbols.isEmpty()) {
                    address = symbols.get(0).getAddress();
                    bank = symbols.get(0).getBank();
                } else {
                    // Without a symbol, the end address carries the bank above the low 16 bits:
                    // 0x2A123 gives address 0xA123 and bank 2.
                    address = linkerCrecord.getEndAddress() & 0xffff;
                    bank = linkerCrecord.getEndAddress() / 0x10000;
                }
                // Keys use the cartridge-mapped address, the same value that later lookups
                // receive.
                linkerCrecords.put(cartridge.mapAddress(address, bank), linkerCrecord);
            }
        }
    }

    public Set<String> determineFilesNotFound() {
        Set<String> missingFiles = new HashSet<>();
        for (LinkerCRecord linkerCrecord : linkerCrecords.values()) {
            File file = findFile(linkerCrecord.getFilename());
            if (file == null) {
                missingFiles.add(linkerCrecord.getFilename());
            }
        }
        return missingFiles;
    }

    @Override
    public int getLineNumberROM(int address) {
        LinkerCRecord linkerCrecord = linkerCrecords.get(address);
        return linkerCrecord != null ? linkerCrecord.getLineNumber() - 1 : -1;
    }

    @Override
    public File getFileROM(int address) {
        LinkerCRecord linkerCrecord = linkerCrecords.get(address);
        if (linkerCrecord == null) return null;
        return findFile(linkerCrecord.getFilename());
    }

    @Override
    public int getAddressROM(File file, int lineNumber) {
        
        // The file must resolve first. Records then match on line number minus one and on the name
        // with spaces and dashes turned into underscores, so my-file.c matches my_file.c.
        File foundFile = findFile(file.getName());
        if (foundFile != null) {
            for (Map.Entry<LinkerCRecord> entry : linkerCrecords.entrySet()) {
                if (entry.getValue().getLineNumber() - 1 == lineNumber
                        && file.getName().replace(' ', '_').replace('-', '_').equals(entry.getValue().getFilename())) {
                    return entry.getKey();
                }
            }
        }
        return -1;
    }
    
    @Override
    public boolean isValid() {
        return !linkerCrecords.isEmpty();
    }
    
}
