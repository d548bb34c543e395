/*
 * Orders transfers so that every transfer not of type "2" comes first, in its given order. The
 * type "2" transfers follow, picked one at a time as the first pending transfer whose source field
 * indexes name no other pending transfer's index. When every pending transfer depends on another,
 * as in a cycle, the first pending one is taken.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;

import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

/**
 * Orders the transfers so that each type "2" transfer runs after the transfers writing the result
 * cells it reads (nested mappings).
 */
public class SyncTransferSort {

    private final List<DataSyncTransfer> transfers;

    public SyncTransferSort(List<DataSyncTransfer> transfers) {
        this.transfers = transfers;
    }

    public List<DataSyncTransfer> getsort() {
        List<DataSyncTransfer> sorted = new ArrayList<>(transfers.size());
        List<DataSyncTransfer> pending = new ArrayList<>();
        for (DataSyncTransfer transfer : transfers) {
            if ("2".equals(transfer.getTransferType())) {
                pending.add(transfer);
            } else {
                sorted.add(transfer);
            }
        }
        // For example, if pending A reads B's index and B reads nothing pending, B is added before
        // A. Each pass removes exactly one transfer, so the loop runs once per type "2" transfer
        // and always ends.
        while (!pending.isEmpty()) {
            DataSyncTransfer next = pending.stream()
                    .filter(t -> pending.stream().noneMatch(o -> o != t && t.getSourceFieldsIndex().contains(o.getIndex())))
                    .findFirst()
                    .orElse(pending.get(0));
            pending.remove(next);
            sorted.add(next);
        }
        return sorted;
    }
}
