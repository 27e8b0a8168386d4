-- Demo data of VoiceIpExample (VoIP module 2, service 1), to load after schema.sql. Run again to
-- reset it: ids are fixed and the payment is dated today (the balance counts this month only).
-- Numbers starting 495 go to direction 1 in zone 1 at 1.20 a minute, other numbers starting 7 to
-- direction 2 in zone 2 at 6.00 a minute. The tariff tree prices service 1 at 3.00 a minute where
-- the direction has no price and rounds the allowed time down to whole minutes.
REPLACE INTO voice_dest (mid, prefix, dest, zone) VALUES (2, '495', 1, 1), (2, '7', 2, 2);
REPLACE INTO voice_cost (mid, dest, cost) VALUES (2, 1, 1.20), (2, 2, 6.00);
REPLACE INTO tariff_tree (id, title, changed) VALUES (9001, 'VoIP demo', NOW());
REPLACE INTO tariff_node (id, tree_id, parent_id, type, sid, params) VALUES (9001, 9001, 0, 'voice', 1, 'price=3 quantum=60 auth=1');
-- alice has 10.00 on her contract, bob nothing
REPLACE INTO contract (id, title, date1) VALUES (9001, 'alice', '2020-01-01'), (9002, 'bob', '2020-01-01');
REPLACE INTO contract_tariff (id, cid, tree_id, date1) VALUES (9001, 9001, 9001, '2020-01-01'), (9002, 9002, 9001, '2020-01-01');
DELETE FROM contract_balance WHERE cid IN (9001, 9002);
REPLACE INTO payment (id, cid, dt, pt, summa) VALUES (9001, 9001, CURDATE(), 1, 10.00);
REPLACE INTO login (id, mid, cid, login, login_alias) VALUES (9001, 2, 9001, 9001, 'alice'), (9002, 2, 9002, 9002, 'bob');
