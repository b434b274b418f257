/* Stands in for the server core's export clients: writes each exported row as a CSV line
 * (user columns only) to the file named by the "outdir"/"file" properties. */
package org.galdevo.exportclient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import org.galdevo.export.AdvertisedDataSource;

import au.com.bytecode.opencsv_voltpatches.CSVWriter;

public class CsvFileExportClient extends ExportClientBase {

    private File m_file;

    @Override
    public void configure(Properties config) throws Exception {
        String file = config.getProperty("file");
        if (file == null) {
            throw new IllegalArgumentException("The export client needs a \"file\" property");
        }
        m_file = new File(file);
        m_runEverywhere = Boolean.parseBoolean(config.getProperty("replicated", "false"));
    }

    public File getFile() {
        return m_file;
    }

    @Override
    public ExportDecoderBase constructExportDecoder(AdvertisedDataSource source) {
        return new ExportDecoderBase(source) {
            @Override
            public boolean processRow(ExportRow row) throws RestartBlockException {
                String[] line = new String[row.values.length - ExportRow.INTERNAL_FIELD_COUNT];
                for (int i = 0; i < line.length; i++) {
                    Object v = row.values[i + ExportRow.INTERNAL_FIELD_COUNT];
                    line[i] = v == null ? "" : v.toString();
                }
                synchronized (CsvFileExportClient.this) {
                    try (Writer w = new FileWriter(m_file, true); CSVWriter csv = new CSVWriter(w)) {
                        csv.writeNext(line);
                    } catch (IOException e) {
                        throw new RestartBlockException("Cannot write " + m_file, e, true);
                    }
                }
                return true;
            }

            @Override
            public void sourceNoLongerAdvertised(AdvertisedDataSource source) {
            }
        };
    }
}
