// Starts N js-libp2p peers on 127.0.0.1 over QUIC v1, each a kad-dht server on /ipfs/kad/1.0.0,
// chained: peer i dials peer i-1. Usage: node start.mjs [N=3]
// Prints "PEER <index> <peerId> <udpPort> <multiaddr>" per peer, then "READY"; runs until SIGINT/SIGTERM.
// Node 20 lacks Promise.withResolvers (libp2p needs it), so polyfill first and import dynamically.
Promise.withResolvers ??= () => { let resolve, reject; const promise = new Promise((a, b) => { resolve = a; reject = b }); return { promise, resolve, reject } }
const { createLibp2p } = await import('libp2p')
const { quic } = await import('@chainsafe/libp2p-quic')
const { identify } = await import('@libp2p/identify')
const { ping } = await import('@libp2p/ping')
const { kadDHT, passthroughMapper } = await import('@libp2p/kad-dht')

const n = Number(process.argv[2] ?? 3)
if (!Number.isInteger(n) || n < 1) { console.error('usage: node start.mjs [N>=1]'); process.exit(2) }

const nodes = []
for (let i = 0; i < n; i++) {
  const node = await createLibp2p({
    start: false,
    addresses: { listen: ['/ip4/127.0.0.1/udp/0/quic-v1'] },
    transports: [quic()],
    services: {
      identify: identify(),
      ping: ping(),
      // server mode; the default mapper (removePrivateAddressesMapper) would drop 127.0.0.1 peers
      // both from the routing table and from FIND_NODE replies, so keep addresses as they are
      dht: kadDHT({ protocol: '/ipfs/kad/1.0.0', clientMode: false, peerInfoMapper: passthroughMapper, allowQueryWithZeroPeers: true })
    }
  })
  // Keep the chain: no self-query and no routing table refresh, so a peer never learns of peers
  // beyond its direct neighbours (kad-dht 15 has no option for this; there is no mdns/bootstrap)
  node.services.dht.querySelf.start = () => {}
  node.services.dht.routingTableRefresh.afterStart = async () => {}
  // kad-dht 15 resets a stream when the requester half-closes it after its request, which drops a
  // response still being sent; close the stream gracefully instead, as go and rust peers do
  const rpc = node.services.dht.rpc, onIncoming = rpc.onIncomingStream.bind(rpc)
  rpc.onIncomingStream = (data) => {
    const { stream } = data, abort = stream.abort.bind(stream)
    stream.abort = (err) => err?.name === 'UnexpectedEOFError' ? stream.close() : abort(err)
    onIncoming(data)
  }
  await node.start()
  nodes.push(node)
}

const inTable = async (node, peer) => (await node.services.dht.routingTable.find(peer)) != null
for (let i = 1; i < n; i++) {
  const [a, b] = [nodes[i], nodes[i - 1]]
  await a.dial(b.getMultiaddrs()[0])
  // identify + kad topology add the neighbour after a ping; wait for both sides, else add it directly
  for (let t = 0; t < 50 && !(await inTable(a, b.peerId) && await inTable(b, a.peerId)); t++) await new Promise(r => setTimeout(r, 100))
  if (!await inTable(a, b.peerId)) await a.services.dht.routingTable.add(b.peerId)
  if (!await inTable(b, a.peerId)) await b.services.dht.routingTable.add(a.peerId)
}

nodes.forEach((node, i) => {
  const ma = node.getMultiaddrs()[0]
  console.log(`PEER ${i} ${node.peerId} ${ma.nodeAddress().port} ${ma}`)
})
console.log('READY')

const shutdown = async () => { await Promise.all(nodes.map(node => node.stop())); process.exit(0) }
process.on('SIGINT', shutdown)
process.on('SIGTERM', shutdown)
