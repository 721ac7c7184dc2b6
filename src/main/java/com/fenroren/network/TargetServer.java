/*
 * Models a virtual server with an ip, a description and a map location. All servers are kept in
 * the static serverList, keyed by ip. Each server's storage lies under the temp directory in
 * servers/<ip>/, which holds the serialized serverObj.bin and a disk folder. execute runs the
 * boot.lua in that disk folder. populateServers loads every such directory into serverList, and
 * shouldSave creates the directories and returns the path that save writes to. Deserializing does
 * not run a constructor, so loaded servers enter serverList only through populateServers.
 */
package com.fenroren.network;

import com.fenroren.game.ZeroDayExploit;
import com.fenroren.lua.ExecutionCore;
import com.fenroren.lua.LuaJava;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

/**
 * Represents a virtual server.
 *
 */
public class TargetServer implements Serializable {

    /**
     * A file written with a different serialVersionUID fails to load with InvalidClassException.
     */
    private static final long serialVersionUID = 2L;

    public Point location;

    /**
     * Field initializers run inside the three-argument constructor too, so each construction draws
     * one random ip here and then overwrites it.
     */
    public String ip = generateIP();
    public String desc = "UNKNOWN";

    /**
     * Static, so it is not written out with any server.
     */
    public static HashMap<String, TargetServer> serverList = new HashMap<String, TargetServer>();

    /**
     * Save a TargetServer to a File.
     */
    public static void save(TargetServer object, File toSave) throws FileNotFoundException, IOException {
        ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(toSave));
        os.writeObject(object);
        os.close();
    }

    /**
     * Load a TargetServer from a file.
     */
    public static TargetServer load(File toLoad) throws IOException,
        ClassNotFoundException {
        // Only TargetServer, its subclasses and Point may appear in a server file. Any other class
        // in the stream throws InvalidClassException before an object of it is built. Strings are
        // written without a class descriptor, so they never reach this check.
        ObjectInputStream is = new ObjectInputStream(new FileInputStream(toLoad)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass streamClass)
                    throws IOException, ClassNotFoundException {
                Class<?> type = super.resolveClass(streamClass);
                if (!TargetServer.class.isAssignableFrom(type) && type != Point.class)
                    throw new InvalidClassException(streamClass.getName(),
                            "Unexpected class in server file");
                return type;
            }
        };
        try {
            return (TargetServer) is.readObject();
        } finally {
            // Closes the stream whether or not reading succeeded.
            is.close();
        }
    }

    /**
     * Not transient, so a loaded server keeps the temp directory from when it was saved, and
     * execute uses that path.
     */
    public String tmpDir = System.getProperty("java.io.tmpdir");

    /**
     * Open a handle to a file where the TargetServer should be stored locally.
     */
    public static File shouldSave(TargetServer serverParam) {
        // mkdir creates only one level, so the servers folder must already exist; populateServers
        // creates it.
        File theDir = new File(System.getProperty("java.io.tmpdir")
            + "/servers/" + serverParam.ip);
        if (!theDir.exists())
            theDir.mkdir();
        theDir = new File(System.getProperty("java.io.tmpdir")
            + "/servers/" + serverParam.ip + "/disk");
        if (!theDir.exists())
            theDir.mkdir();
        return new File(System.getProperty("java.io.tmpdir")
            + "/servers/" + serverParam.ip + "/serverObj.bin");
    }

    public static void populateServers() {
        File theDir = new File(System.getProperty("java.io.tmpdir")
            + "/servers/");
        if (!theDir.exists())
            theDir.mkdir();

        String path = System.getProperty("java.io.tmpdir") + "/servers/";

        File folder = new File(path);
        File[] listOfFiles = folder.listFiles();

        // Only directories count as servers. A directory whose file fails to load is reported and
        // skipped, and the loop goes on.
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isDirectory()) {
                String serverIp = listOfFiles[i].getName();
                try {
                    serverList.put(serverIp, load(new File(System.getProperty("java.io.tmpdir") + "/servers/" + serverIp + "/serverObj.bin")));
                } catch (ClassNotFoundException | IOException e) {
                    System.err.println("An error occured loading the configuration for " + listOfFiles[i].getName());
                }
            }
        }
    }

    /**
     * Generate a random ip address for a TargetServer.
     */
    public static String generateIP() {
        Random random = new Random();
        String toReturn = random.nextInt(256) + "." + random.nextInt(256) + "."
                + random.nextInt(256) + "." + random.nextInt(256);
        while (toReturn.startsWith("224.") || toReturn.contains("0.") || toReturn.contains(".0") || toReturn.equals(ZeroDayExploit.fifthIP)) {
            toReturn = generateIP();
        }
        return toReturn;
    }

    /**
     * Construct a TargetServer and register it in the server list.
     */
    public TargetServer(String ip, String desc, Point locParam) {
        this.ip = ip;
        this.desc = desc;
        location = locParam;
        // Registering by ip replaces any server already listed under the same ip.
        serverList.put(ip, this);
    }

    public TargetServer(String desc, Point locParam) {
        this(generateIP(), desc, locParam);
    }

    /**
     * Execute the TargetServer
     */
    public void execute() {
        // The context directory is set before the script starts, and the boot function of the
        // server's own disk/boot.lua is then run.
        LuaJava.nextContext = new File(tmpDir).getAbsolutePath() + "/servers/" + ip + "/";
        ExecutionCore.executeFunctionNoFilter(new File(tmpDir).getAbsolutePath() + "/servers/" + ip + "/disk/boot.lua", "boot");
    }

}
