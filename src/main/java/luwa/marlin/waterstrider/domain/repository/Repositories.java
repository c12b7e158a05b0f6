/*
 * Single access point handing out the three domain repositories.
 */
package luwa.marlin.waterstrider.domain.repository;

public interface Repositories {
    MessstellenRepository messstellenRepository();
    KlingeldrahtRepository klingeldrahtRepository();
    FormelRepository formelRepository();
}
