/*
 * Stand-in for the Play services Wearable NodeApi, on the in-process data layer (see DataApi): the
 * connected nodes of a client are the other connected clients of its application, the local node
 * is the client itself.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {
    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    public interface GetLocalNodeResult extends Result {
        Node getNode();
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> nodes = new ArrayList<>();
        for (GoogleApiClient peer : DataApi.peers(client)) {
            nodes.add(DataApi.node(peer));
        }
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public List<Node> getNodes() {
                return nodes;
            }
        });
    }

    public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
        final Node node = DataApi.node(client);
        return new PendingResult<GetLocalNodeResult>(new GetLocalNodeResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public Node getNode() {
                return node;
            }
        });
    }
}
