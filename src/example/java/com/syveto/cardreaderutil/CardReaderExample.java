package com.syveto.cardreaderutil;

import com.decard.x8.hangzhou.citizencard.CardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: runs the script that -Dscript names (example/sample.script by default) through the
 * plugin in its host, a line a step, and prints what each step gives. A step is one of
 *   ACTION_... [json args]        a JavaScript call; prints each result as JavaScript receives it
 *   ble yes|no                    the phone has BLE or not
 *   location granted|denied       the user's answer to the location permission request
 *   bluetooth on|refused          the user's answer to the request to switch Bluetooth on
 *   reader ADDRESS [NAME]         a reader advertises itself to the running LE scan
 *   wait SECONDS                  time passes
 *   tap ROW | tap 连接             a tap on a row of the dialog, or on its button
 *   card FILE | card out          a card put into the reader, or taken out
 *   keys KEYS                     keys typed on the reader
 * After each step it prints the toasts shown and the rows of the dialog while it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderExample {

    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        // The script path comes from -Dscript, relative to the working directory. One host serves
        // the whole script, so a step sees the state the earlier steps left.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/sample.script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The split makes at most three words, so a reader's name may hold spaces. rest is
            // everything after the first word, which JSON args and card file paths need whole.
            String[] words = line.split("\\s+", 3);
            String rest = line.substring(words[0].length()).trim();
            switch (words[0]) {
                case "ble":
                    host.hasBle(rest.equals("yes"));
                    break;
                case "location":
                    host.answerPermission(rest.equals("granted"));
                    break;
                case "bluetooth":
                    host.answerBluetooth(rest.equals("on"));
                    break;
                case "reader":
                    // The name is optional and null without it; words[2] keeps any spaces in it.
                    host.advertise(words[1], words.length > 2 ? words[2] : null);
                    break;
                case "wait":
                    host.waitSeconds(Integer.parseInt(rest));
                    break;
                case "tap":
                    // Digits alone mean a row index; any other text is taken as the button's text.
                    if (rest.matches("\\d+")) {
                        host.tapRow(Integer.parseInt(rest));
                    } else {
                        host.tapButton(rest);
                    }
                    break;
                case "card":
                    // "card out" passes null, which leaves the reader with no card; anything else
                    // is a card file path.
                    CardReader.putCard(rest.equals("out") ? null : rest);
                    break;
                case "keys":
                    CardReader.typeKeys(rest);
                    break;
                default:
                    // Any other first word is taken as an action name. With no args, "[]" is sent,
                    // as cordova.exec does with an empty array.
                    print("js", host.exec(words[0], rest.isEmpty() ? "[]" : rest));
            }
            // Results that reach JavaScript later, such as after a scan or a user's answer, are
            // polled after every step, not only after calls.
            print("js", host.retrieve());
            print("toast", host.toasts());
            List<String> rows = host.dialogRows();
            // Null means no dialog shows, so nothing is printed.
            if (rows != null) {
                System.out.println("  dialog 请选择读卡器: " + rows);
            }
        }
    }

    private static void print(String what, List<String> lines) {
        for (String line : lines) {
            System.out.println("  " + what + " " + line);
        }
    }
}
