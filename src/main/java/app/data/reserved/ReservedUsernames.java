/*
 * Fourteen reserved usernames, held in a set that is built once when the class loads, so a
 * membership check is a single contains call.
 */
package app.data.reserved;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ReservedUsernames {

    public static final Set<String> reservedUsernames = new HashSet<>(
            Arrays.asList(
                    "reserveduser01",
                    "reserveduser02",
                    "reserveduser03",
                    "reserveduser04",
                    "reserveduser05",
                    "reserveduser06",
                    "reserveduser07",
                    "reserveduser08",
                    "reserveduser09",
                    "reserveduser10",
                    "reserveduser11",
                    "reserveduser12",
                    "reserveduser13",
                    "reserveduser14"
            )
    );

}
