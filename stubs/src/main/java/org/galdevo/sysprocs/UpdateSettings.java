/* Stands in for the server core: @UpdateSettings, which installs new cluster settings. */
package org.galdevo.sysprocs;

import org.galdevo.ClientResponseImpl;
import org.galdevo.VoltTable;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;
import org.galdevo.client.ClientResponse;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.settings.Settings;

public class UpdateSettings {
    /** params[0]: the settings as properties bytes */
    public static ClientResponseImpl run(Object[] params) {
        ClusterSettings settings = new ClusterSettings(Settings.bytesToProperties((byte[]) params[0]));
        ((RealGaldeVo) GaldeVo.instance()).getClusterSettings().set(settings);
        return new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, "", new VoltTable[0], null);
    }
}
