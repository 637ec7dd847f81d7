/*
 * A packing shed's configuration and the queries the server runs against it. Graders live only
 * inside the shed's servers, so every grader query walks getServers and each server's graders in
 * list order; scanners are looked up by COM port. The list getters replace a null field with an
 * empty list that stays on the shed, so the lookups can loop without null checks even after JSON
 * has set a list to null.
 */
package za.co.pelbeto.client.packshed;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.web.dto.DashboardConfigDTO;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

/**
 * A packing shed of the farm: its grader servers (each grader sits on one of them), its barcode
 * scanners, its label settings and the metadata of its packing sessions. It travels inside the
 * farm's JSON.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PackingShed<J extends PackingShed<J>>
        extends FarmClient<J>
{
    private static final long serialVersionUID = 1L;

    private UUID id;
    private String name;
    /**
     * The shed the farm works from when a request names none.
     */
    private boolean system;
    private UUID seasonDataId;
    /**
     * Each server holds its own graders, and the shed keeps no separate grader list.
     */
    private List<Server> servers = new ArrayList<>();
    private List<UWEGraderScannerDefinition> scanners = new ArrayList<>();
    /**
     * May be null; nothing here supplies a default.
     */
    private BarcodeConfig barcodeConfig;
    private DashboardConfigDTO defaultConfig;
    private List<PackingSessionMetaDataDTO> packingSessionMetaData = new ArrayList<>();

    public List<Server> getServers()
    {
        if (servers == null)
        {
            servers = new ArrayList<>();
        }
        return servers;
    }

    /**
     * Every grader of every server, in server order.
     */
    public Collection<Grader> getAllGraders()
    {
        // Builds a new list on every call, so adding to it does not place a grader;
        // Server.addGrader does that.
        List<Grader> graders = new ArrayList<>();
        for (Server server : getServers())
        {
            graders.addAll(server.getGraders());
        }
        return graders;
    }

    /**
     * The grader with that number on any server, or null.
     */
    public Grader getGrader(Integer graderNumber)
    {
        // The first server in order wins if a number sits on two servers; graders added through
        // Server.addGrader are only ever on one.
        for (Grader grader : getAllGraders())
        {
            if (Objects.equals(grader.getGraderNumber(), graderNumber))
            {
                return grader;
            }
        }
        return null;
    }

    /**
     * Grader number to the number of the server it is on.
     */
    public Map<Integer, Integer> getGradersServerLocation()
    {
        Map<Integer, Integer> map = new TreeMap<>();
        for (Server server : getServers())
        {
            for (Grader grader : server.getGraders())
            {
                // A number on two servers would map to the later server, since put overwrites.
                map.put(grader.getGraderNumber(), server.getServerNumber());
            }
        }
        return map;
    }

    /**
     * Server number to the COM port the server is connected on; servers without a connection are
     * left out.
     */
    public Map<Integer, Integer> getServerComPortsMap()
    {
        Map<Integer, Integer> map = new TreeMap<>();
        for (Server server : getServers())
        {
            // Both checks are needed: a server may have no connection, and a connection may have
            // no port. Server 1 on port 3 and server 2 without a connection give {1=3}.
            if (server.getConnection() != null && server.getConnection().getComPort() != null)
            {
                map.put(server.getServerNumber(), server.getConnection().getComPort());
            }
        }
        return map;
    }

    /**
     * The server with that COM port when byComPort is true, else with that server number; null when
     * none has it.
     */
    public Server getServer(Integer number, boolean byComPort)
    {
        for (Server server : getServers())
        {
            // The key is boxed so both modes compare with equals. A null number finds nothing,
            // because null keys are skipped and equals(null) is false.
            Integer key = byComPort
                          ? (server.getConnection() == null ? null : server.getConnection().getComPort())
                          : Integer.valueOf(server.getServerNumber());
            if (key != null && key.equals(number))
            {
                return server;
            }
        }
        return null;
    }

    /**
     * These two shortcuts fix the mode: getServer(2) finds server number 2, and
     * getServerFromComPort(2) finds the server on COM port 2.
     */
    public Server getServer(Integer serverNumber)
    {
        return getServer(serverNumber, false);
    }

    public Server getServerFromComPort(Integer comPort)
    {
        return getServer(comPort, true);
    }

    /**
     * The scanner on that COM port, or null.
     */
    public UWEGraderScannerDefinition getScanner(Integer comPort)
    {
        for (UWEGraderScannerDefinition scanner : getScanners())
        {
            // Objects.equals lets a null port match a scanner that has no port set.
            if (Objects.equals(scanner.getComPort(), comPort))
            {
                return scanner;
            }
        }
        return null;
    }

    public List<UWEGraderScannerDefinition> getScanners()
    {
        if (scanners == null)
        {
            scanners = new ArrayList<>();
        }
        return scanners;
    }

    /**
     * Returns the stored metadata list itself, never null, so changes to it change the shed.
     */
    public List<PackingSessionMetaDataDTO> getPackingSessionMetaDataRaw()
    {
        if (packingSessionMetaData == null)
        {
            packingSessionMetaData = new ArrayList<>();
        }
        return packingSessionMetaData;
    }
}
